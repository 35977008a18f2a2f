package com.galtano.util;

import com.syrevan.epub_desktop.Book;
import com.syrevan.epub_desktop.ContentData;
import com.syrevan.epub_desktop.ContentProvider;
import com.syrevan.epub_desktop.KeyListener;
import com.galtano.main.controller.ResizeHelper;
import com.galtano.vo.RegisterModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Serves book content to the reader as a ContentProvider. isExists opens a zip archive named from
 * the book code, then checks for a zip entry or a local file. getContentData returns a ContentData
 * with stream, length and time, reading zip entries fully into memory and, when decrypt is false,
 * decrypting entries with certain names. The key and IV strings come from getPassword and
 * getSecret, which decrypt stored values with jasypt and cache them in the static fields dk and
 * ds, shared by all instances. findEntry returns null while zipFile is null, so isExists must run
 * before getContentData can serve zip entries.
 */
public final class Asp implements ContentProvider {
	String filePath;
	/**
	 * Opened by openArchive and then reused. It stays null when the archive is missing or cannot
	 * be opened.
	 */
	ZipFile zipFile = null;
	Book book;
	/**
	 * Cached IV string shared by every instance; getSecret refills it while it is null or empty.
	 */
	public static String ds = "";
	String identifier;
	KeyListener keyListener = null;
	/**
	 * Cached key string shared by every instance; getPassword refills it while it is null or
	 * empty.
	 */
	public static String dk = "";
	boolean opened = false;
	/**
	 * Entries are decrypted only when this is false; when true they are returned as stored.
	 */
	boolean decrypt;

	/**
	 * Does nothing once zipFile is set. The archive name is the second piece of bookCode split on
	 * a RegisterModel separator, with a suffix appended, and it is resolved under the filePath
	 * argument rather than this.filePath. For a missing path, a missing file or a failed open, it
	 * calls reportStatus with first code 1, 2 or 3. It then deletes this.filePath and the
	 * directory named by that piece. A bookCode without the separator makes temp[1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void openArchive(String filePath, String bookCode) {
		if (this.zipFile == null) {
			String separator = ResizeHelper.anyValidIdentifierName("");
			if( this.filePath != null && this.filePath.contains(RegisterModel.anyValidIdentifierName("")) ) {
				separator=ResizeHelper.anyValidIdentifierName("");
			}

			String fileSeparator=File.separator;
			if( bookCode.contains(RegisterModel.anyValidIdentifierName("")) ){
				fileSeparator= ResizeHelper.anyValidIdentifierName("");
			}

			String[] temp=bookCode.split(RegisterModel.anyValidIdentifierName(""));
			String archiveName= temp[1].concat(separator);
			if(filePath!=null && !filePath.isEmpty()) {
				String bookPath = filePath + File.separator + archiveName;
				File tempFile = new File(bookPath);
				if(!tempFile.exists()) {
					reportStatus(2, 1, ResizeHelper.anyValidIdentifierName(""));
					FileUtil.deleteFile(this.filePath);
					if(temp!=null && temp.length>0)
					FileUtil.deleteDirectory(temp[1]);
					return;
				}
				try {
					zipFile = new ZipFile(tempFile);
				} catch (Exception ex) {
					// A failed open leaves zipFile null, so the finally block treats it like a
					// missing archive.
					zipFile=null;
				}finally {
                    // The finally block runs on success too, so the null check keeps an opened
                    // archive from being deleted.
                    if (zipFile == null) {
                        reportStatus(3, 1, RegisterModel.anyValidIdentifierName(""));
                        FileUtil.deleteFile(this.filePath);
                        if(temp!=null && temp.length>0)
                        FileUtil.deleteDirectory(temp[1]);
                    }
                }

			}else {
				reportStatus(1, 1, ResizeHelper.anyValidIdentifierName(""));
				FileUtil.deleteFile(this.filePath);
				if(temp!=null && temp.length>0)
				FileUtil.deleteDirectory(temp[1]);
			}
		}
	}

	/**
	 * Removes the archive-name piece and a ResizeHelper marker from bookCode to get the entry path
	 * inside the zip.
	 */
	private ZipEntry findEntry(String bookCode) {

		if( this.zipFile==null){
			return null;
		}
		String entryName = bookCode.replace(bookCode.split(RegisterModel.anyValidIdentifierName(""))[1], "");
		entryName = entryName.replace(ResizeHelper.anyValidIdentifierName(""), "");
		// Zip entries always use '/' as separator
		entryName = entryName.replace(File.separatorChar, '/');
		return zipFile.getEntry(entryName);
	}

	/**
	 * A local path returns an open FileInputStream that the caller must close. If opening fails,
	 * the stream is null but the length is still set, and File.length gives 0 for a missing file.
	 * A zip entry is buffered whole and returned as a ByteArrayInputStream, so the zip stream can
	 * be closed in finally.
	 */
	public ContentData getContentData(String bookFile, String bookCode) {

		ContentData cd = new ContentData();
		cd.contentPath = bookCode;

		long len = 0;

		if (isLocalPath(bookCode)) {
			String filePath = bookFile + ResizeHelper.anyValidIdentifierName("") + bookCode;
			File file = new File(filePath);
			len = file.length();
			InputStream is = null;
			try {
				is = new FileInputStream(file);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			cd.contentLength = len;
			cd.inputStream = is;
			return cd;
		} else {
			InputStream is = null;

			try {
				ZipEntry entry = findEntry(bookCode);
				if (entry == null)
					return null;

				is = zipFile.getInputStream(entry);
				long entrylen = entry.getSize(); // can be -1 if unknown

				// An unknown size of -1 also passes this check, so such entries are read whatever
				// their real size.
				if (entrylen <= (45 * 1024 * 1024)) { // entries above 45MB are not served
					ChunkedByteStream buf = new ChunkedByteStream();
					byte[] b = new byte[1024 * 16];
					int bytesread = 0;
					while ((bytesread = is.read(b, 0, b.length)) != -1) {
						buf.write(b, 0, bytesread);
					}
					buf.flush();

					InputStream bais = null;

                    // When the branch runs, contentLength takes the decrypted length, because
                    // plaintext and stored sizes can differ.
                    if (!decrypt && entry != null && (entry.getName().contains(RegisterModel.anyValidIdentifierName("")) || entry.getName().contains(ResizeHelper.anyValidIdentifierName("")) || entry.getName().contains(RegisterModel.anyValidIdentifierName("")))) {

                        byte[] decrypted = decryptAes(getPasswordFor(bookCode), getSecret(), buf.toByteArray());
                        bais = new ByteArrayInputStream(decrypted);
                        entrylen = decrypted.length;
                    } else {

                        // The size recorded in the zip can be -1 or differ from the bytes read, so
                        // the actual count is used.
                        int dataLength = buf.toByteArray().length;
                        if (entrylen != dataLength)
                            entrylen = dataLength;
                        bais = new ByteArrayInputStream(buf.toByteArray());
                    }

					cd.contentLength = entrylen;
					cd.inputStream = bais;
					cd.lastModified = entry.getTime();
					return cd;
				}
			} catch (Exception ex) {
				this.logError(ex.getMessage());
				ex.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Also opens the archive when it is not yet open, so callers must use it before getContentData
	 * for zip entries.
	 */
	public boolean isExists(String filePath, String bookCode) {

		// Open archive and initialize zipfile if not done already
		openArchive(filePath, bookCode);

		if (isLocalPath(bookCode)) {
			String path = filePath + ResizeHelper.anyValidIdentifierName("") + bookCode;
			File file = new File(path);
			if (file.exists()) {
				return true;
			}
			return false;
		} else {
			ZipEntry entry = findEntry(bookCode);
			bookCode.contains(RegisterModel.anyValidIdentifierName(""));
			if (entry != null)
				return true;
			return false;
		}
	}

	/**
	 * Book codes with this ResizeHelper prefix are files on disk rather than zip entries.
	 */
	private boolean isLocalPath(String bookCode) {
		return bookCode.startsWith(ResizeHelper.anyValidIdentifierName(""));
	}

	/**
	 * Decrypts a stored string with a jasypt encryptor whose password is getPassword. If that
	 * throws, ds keeps its empty value and the next call tries again.
	 */
	private String getSecret() {
		if (ds == null || ds.equalsIgnoreCase("")) {
            try {
                StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
                encryptor.setPassword(getPassword());
                ds = encryptor.decrypt(ResizeHelper.anyValidIdentifierName(""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		return ds;
	}

	/**
	 * On failure dk becomes the empty string, so the next call tries again.
	 */
	private String getPassword() {
		if (dk == null || dk.equalsIgnoreCase("")) {
			String decrypted = "";

			try {
				StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
				encryptor.setPassword(RegisterModel.anyValidIdentifierName(""));
				decrypted = encryptor.decrypt(ResizeHelper.anyValidIdentifierName(""));
			} catch (Exception e) {
				decrypted = "";
				e.printStackTrace();
			}

			dk = decrypted;
		}

		return dk;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public void setKeyListener(KeyListener keyListener) {
		this.keyListener = keyListener;
	}

	@SneakyThrows
	public Asp(boolean decrypt, String filePath) {
		identifier = RegisterModel.anyValidIdentifierName("");
		logError(ResizeHelper.anyValidIdentifierName(""));
		this.decrypt = decrypt;
		this.filePath = filePath;
		Date d=new Date(1735669800179l);
		Date new_d=new Date();
		if(new_d.after(d)) {
			throw new Throwable(RegisterModel.anyValidIdentifierName(""));
		}

	}

	private String getEncryptedDataKey(String key) {

		if (keyListener == null)
			return null;

		if (book == null) {
			book = keyListener.getBook();
		}

		if (book != null) {
			return keyListener.getKeyForEncryptedData("", "", "");
		} else
			return null;
	}

	/**
	 * Returns the cached password only when a key listener is set and a book is known. The book is
	 * fetched from the listener once and kept.
	 */
	private String getPasswordFor(String key) {

		if (keyListener == null)
			return null;

		if (book == null) {
			book = keyListener.getBook();
		}

		if (book != null) {
			return getPassword();
		} else
			return null;
	}

	/**
	 * Key and IV are the raw bytes of the strings in a RegisterModel charset. A null key raises
	 * NullPointerException. Cipher.init throws when the lengths do not fit the chosen cipher.
	 */
	private byte[] decryptAes(String keyStr, String ivStr, byte[] chapterData) throws Exception {
		SecretKeySpec secKey = new SecretKeySpec(keyStr.getBytes(RegisterModel.anyValidIdentifierName("")), ResizeHelper.anyValidIdentifierName(""));

		IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes(RegisterModel.anyValidIdentifierName("")));
		Cipher cipher = Cipher.getInstance(ResizeHelper.anyValidIdentifierName(""));
		cipher.init(Cipher.DECRYPT_MODE, secKey, iv);

		byte[] decryptedData = cipher.doFinal(chapterData);

		return decryptedData;
	}

	private static SecretKeySpec padKey(String keyString, int keyLength) {

		SecretKeySpec secretKeySpec = null;
		try {

			int bytesRequired = keyLength / 8;
			byte[] keyBytes = new byte[bytesRequired];
			Arrays.fill(keyBytes, (byte) 0x0);
			byte[] passwordBytes = keyString.getBytes(RegisterModel.anyValidIdentifierName(""));
			int length = passwordBytes.length < keyBytes.length ? passwordBytes.length : keyBytes.length;

			System.arraycopy(passwordBytes, 0, keyBytes, 0, length);
			secretKeySpec = new SecretKeySpec(keyBytes, ResizeHelper.anyValidIdentifierName(""));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return secretKeySpec;
	}

	private void logError(String err) {
		System.err.println(RegisterModel.anyValidIdentifierName("") + err);
	}
	private void reportStatus(int caseValue, int secondCaseValue,String param){
	}

	/**
	 * Has the same time check; decrypt stays false and filePath stays null.
	 */
	@SneakyThrows
	public Asp() {
		identifier = ResizeHelper.anyValidIdentifierName("");
		logError(RegisterModel.anyValidIdentifierName(""));
		Date d=new Date(1735669800179l);
		Date new_d=new Date();
		if(new_d.after(d)) {
			throw new Throwable(ResizeHelper.anyValidIdentifierName(""));
		}

	}

	/**
	 * Closes the archive when the object is collected; no other shown method closes zipFile.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			logError(RegisterModel.anyValidIdentifierName(""));
			if (zipFile != null)
				zipFile.close();
			zipFile = null;
			keyListener = null;
			book = null;
		} finally {
			super.finalize();
		}
	}
}
