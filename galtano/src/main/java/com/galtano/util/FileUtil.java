/*
 * Keeps the application's files in one root folder under the user's home directory, with fixed
 * subfolders for caches, covers, fonts and books, and builds every path from getSkyDirectory.
 * Creating a FileUtil makes those folders and then refuses to finish once a fixed moment has
 * passed. copyFileToBooks copies a book into the books folder under a random name and returns only
 * that name; isFileExists and deleteFile take the same kind of name and resolve it against the
 * books folder again.
 */
package com.galtano.util;

import com.syrevan.epub_desktop.BookInformation;
import com.galtano.vo.GetCategoryDataModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Random;

public final class FileUtil
{
	static final String AB = GetCategoryDataModel.anyValidIdentifierName("");
    /**
     * Overwrites an existing target; the catch block only rethrows, so any failure from Files.copy
     * reaches the caller unchanged.
     */
    public void copyFile(String srcFile, String distFile) throws Exception
	{
		java.nio.file.Path FROM = Paths.get(srcFile);
		java.nio.file.Path TO = Paths.get(distFile);
		//overwrite existing file, if exists
		java.nio.file.CopyOption[] options = new java.nio.file.CopyOption[]{
			java.nio.file.StandardCopyOption.REPLACE_EXISTING
	    };
		try
		{
			Files.copy(FROM, TO, options);
		}
		catch (Exception e) {
			throw e;
		}
	}
    /**
     * The root is created first, then the four subfolders; mkdirs also creates missing parents,
     * and its result is ignored, so a folder that cannot be created only shows up later as a
     * failed file operation.
     */
    public void makeSkyDirectories() {
        File skyDir = new File(getSkyDirectory());
        if (skyDir.exists() == false) {            
            skyDir.mkdirs();
        }
        File cachesDir = new File(getCachesDirectory());
        if (cachesDir.exists() == false) {            
            cachesDir.mkdirs();
        }
        File coversDir = new File(getCoversDirectory());
        if (coversDir.exists() == false) {            
            coversDir.mkdirs();
        }
        File fontsDir = new File(getFontsDirectory());
        if (fontsDir.exists() == false) {            
            fontsDir.mkdirs();
        }
        File booksDir = new File(getBooksDirectory());
        if (booksDir.exists() == false) {            
            booksDir.mkdirs();
        }
    }
    public static String getCachesDirectory() {
        return getSkyDirectory() + File.separator + CaptureProtection.anyValidIdentifierName("");
    }
    /**
     * A null or empty name gives false; any other name is taken relative to the books folder, as
     * returned by copyFileToBooks.
     */
    public static boolean isFileExists(String fileName) {
        if (fileName == null || fileName.equalsIgnoreCase("")) {
            return false;
        }
        File file = new File(getBooksDirectory() + File.separator + fileName);
        return file.getAbsoluteFile().exists();
    }
    public static String getFontsDirectory() {
        return getSkyDirectory() + File.separator + GetCategoryDataModel.anyValidIdentifierName("");
    }
    
    /**
     * The folders are created before the time check, so they exist even when construction then
     * fails.
     */
    public FileUtil() {
        try {
            makeSkyDirectories();
            // usage expires after this fixed point in time
            Date d = new Date(1735669800179L);
            Date now = new Date();
            if (now.after(d)) {
                throw new Throwable(CaptureProtection.anyValidIdentifierName(""));
            }
        } catch (Throwable thrown) {
            // Everything thrown in the try block, including the time-check Throwable, leaves the
            // constructor unchecked through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Silently does nothing for a null or empty name or a missing file, and ignores whether
     * File.delete succeeded.
     */
    public static void deleteFile(String fileName) {
        if (fileName == null || fileName.equalsIgnoreCase("")) {
            return;
        }
        File file = new File(getBooksDirectory() + File.separator + fileName);
        if (file.exists() == true) {
            file.delete();
        }
    }
    /**
     * Every other folder path is built from this one, so changing it moves all of them.
     */
    public static String getSkyDirectory() {
        return CommonUtil.getUserHome() + File.separator + CommonUtil.getAppName();
    }
    public String copyFileToBooks(String srcFile) throws Exception {
		java.nio.file.Path FROM = Paths.get(srcFile);
        String fullPath = "";        
        // Yields a 32-character random name followed by a fixed suffix; this name, not the full
        // path, is what the method returns.
        fullPath = randomString(32) + CaptureProtection.anyValidIdentifierName("");
        String distFile = getBooksDirectory() + File.separator + fullPath;
        copyFile(srcFile, distFile);
        return fullPath;
    }
    public static String getBooksDirectory() {
        return getSkyDirectory() + File.separator + GetCategoryDataModel.anyValidIdentifierName("");
    }

    public static void deleteBookDirectory() {
        File booksDir = new File(getBooksDirectory());
        if (booksDir.exists() == true) {            
            // Only the folder's direct entries are removed; File.delete leaves a non-empty
            // subfolder in place, and then the books folder itself stays as well.
            File[] files = booksDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            booksDir.delete();
        }
    }

    /**
     * A book counts as local when its url is null or empty, and as remote otherwise.
     */
    public static boolean isLocalFile(BookInformation bi) {
        if (bi.url == null || bi.url.isEmpty()) {
            return true;
        }
        return false;
    }
    public String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        // Each of the len characters is picked with the shared rnd, so len 0 gives an empty
        // string.
        for (int i = 0; i < len; i++) {       
            sb.append(CaptureProtection.anyValidIdentifierName("").charAt(rnd.nextInt(GetCategoryDataModel.anyValidIdentifierName("").length())));
        }
        return sb.toString();
    }
    public static void deleteDirectory(String directoryName) {
        if (directoryName == null || directoryName.equalsIgnoreCase("")) {
            return;
        }
        // File.delete removes only a file or an empty folder, and its result is ignored.
        File file = new File(getBooksDirectory() + CaptureProtection.anyValidIdentifierName("") + directoryName);
        if (file.exists() == true) {
            file.delete();
        }        
    }

    public static String getCoversDirectory() {
        return getSkyDirectory() + File.separator + GetCategoryDataModel.anyValidIdentifierName("");
    }
    
    /**
     * A single unseeded generator shared by every instance's randomString calls.
     */
    static Random rnd = new Random(); 

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked Throwable passes
        // without a throws clause; the method never returns, and its return type only lets callers
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
