/*
 * Loads an EPUB's metadata and exposes it both as public fields and as JavaFX string properties. A
 * load serves the book's directory through a LocalServer on a random port and has Book parse its
 * core XML against that same port. It then waits for parsing to finish, copies the results into
 * the fields, optionally saves the cover image and stops the server. Loading starts from the path
 * constructors, or from makeInformation once the provider, file name and base directory setters
 * have run. The fx getters refresh each property from its field on every call, so a later field
 * change shows only after its getter is called again.
 */
package com.syrevan.epub_desktop;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BookInformation {

    public StringProperty fxTitleProperty() {
        titleProperty.set(this.title);
        return titleProperty ;
    }

    /**
     * One property object per value is kept and reused; its getter overwrites the property's value
     * from the matching plain field each time it runs.
     */
    private StringProperty titleProperty = new SimpleStringProperty();
    private StringProperty creatorProperty = new SimpleStringProperty();
    private StringProperty categoryProperty =new SimpleStringProperty();
    private StringProperty lastReadProperty = new SimpleStringProperty();
    private StringProperty purchaseDateProperty = new SimpleStringProperty();
    private StringProperty fileSizeProperty = new SimpleStringProperty();
    private StringProperty isDownloadedProperty = new SimpleStringProperty();

    public StringProperty fxCreatorProperty() {
        creatorProperty.set(this.creator);
        return creatorProperty ;
    }

    public StringProperty fxCategoryProperty() {
        categoryProperty.set(this.categoryId);
        return categoryProperty ;
    }

    public StringProperty fxLastReadProperty() {
        lastReadProperty.set(this.lastRead);
        return lastReadProperty ;
    }

    public StringProperty fxPurchaseDateProperty() {
        purchaseDateProperty.set(this.purchaseDate);
        return purchaseDateProperty ;
    }

    /**
     * Produces a check mark when downloaded, a percentage while a download size is known, and an
     * empty string otherwise.
     */
    public StringProperty fxIsDownloadedProperty() {
        String isDownloaded="";
        if(this.isDownloaded){
            isDownloaded = "\u2713";
        }else{
            // The default downSize of -1 falls to the else branch and yields an empty string.
            if(this.downSize>=0){
                double downPercent = (double)this.downSize/this.fileSize;
                // Any progress below a quarter is shown as 25%.
                if(downPercent<0.25){
                    downPercent = 0.25;
                }
                // Math.round returns a long that Double.toString widens, so downSize 300 of
                // fileSize 1000 gives "30.0%" and 100 of 1000 is raised to "25.0%".
                isDownloaded=Double.toString(Math.round(downPercent*100))+"%";
            }else{
                isDownloaded = "";
            }
        }
        isDownloadedProperty.set(isDownloaded);
        return isDownloadedProperty ;
    }

    public StringProperty fxFileSizeProperty() {
        fileSizeProperty.set(Integer.toString(this.fileSize));
        return fileSizeProperty ;
    }

    private String baseDirectory = "";
    private Book book;
    private LocalServer server;
    private ContentProvider contentProvider;
    public String title = new String();
    public int code;
    public String creator = new String();
    public String publisher = new String();
    public String subject = new String();
    public String source = new String();
    public String right = new String();
    public String identifier = new String();
    public String language = new String();
    public String date = new String();
    public String type = new String();
    public String description = new String();
    public String fileName = new String();
    public int fileSize = -1;
    public int bookCode;
    public boolean isDownloaded = false;
    public double position = 0.0;
    public boolean isFixedLayout = false;
    public int customOrder = 0;
    public String url = new String();
    public String coverUrl = new String();
    public int downSize = -1;
    public boolean isRead = false;
    public boolean isRTL = false;
    public boolean isVerticalWriting = false;
    public boolean isGlobalPagination = false;
    public String lastRead = new String();
    public Item coverItem = null;
    private int port;
    public int res0 = -1;
    public int res1 = -1;
    public int res2 = -1;
    public String etc = "";
    public int orientation = Book.OrientationAuto;
    public int spread = Book.SpreadAuto;
    private String coverPath;
    public double readPosition;
    public String downloadId = "";
    public String userId = "";
    public String expiredDate = "";
    public String categoryName= "";
    public String categoryId= "";
    public boolean isFree;
    public boolean isSample;
    public String purchaseDate = "";
    public boolean isRated = false;

    public NavPoints getNavPoints() {
        return book.navMap;
    }

    /**
     * Valid only when the parsed book has at least one spine item.
     */
    public boolean isValid(){
        if(book.spine.size()==0){
            return false;
        }
        return true;
    }

    /**
     * Synchronized, so two loads on one instance cannot interleave their port, book and server
     * fields. A failed parse stops the server and returns early, which leaves the metadata fields
     * with their previous values.
     */
    private synchronized void loadBook(String fileName_, String baseDirectory_,ContentProvider contentProvider_) {
        try {

            System.out.println("mainProcess for ContentProvider");

            //getting port.
            port = Setting.getRandomPort();
            fileName = fileName_;

            // An existing Book is reused, so the instance made by the no-arg constructor is filled
            // in place.
            if (book == null) {
                book = new Book();
            }
            book.fileName = fileName;
            book.baseDirectory = baseDirectory_;

            // The check compares classes exactly rather than using instanceof, so only a
            // SkyProvider itself, not a subclass, is given the book.
            if(contentProvider_.getClass()==SkyProvider.class){
                SkyProvider skyProvider = (SkyProvider)contentProvider_;
                skyProvider.setBook(book);
            }

            System.out.println("startServer");
            // The server is started on the port chosen above before parseCoreXML is handed that
            // same port.
            startServer(baseDirectory_, contentProvider_);


            System.out.println("LoadTask.execute()");

            // The inner catch only logs and rethrows; the outer one logs again, stops the server
            // and abandons the load.
            try {
                try {
                    System.out.println("loadEpub()");
                    book.parseCoreXML(port);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }catch(Exception e2){
                e2.printStackTrace();
                stopServer();
                return;
            }

            // Block until the file is fully parsed
            System.out.println("while started");
            while (true) {
                if(book.isParsed==true) break;
                // Polls every 10 ms; an exception thrown during the sleep is ignored.
                try { Thread.sleep(10);} catch(Exception ex){}
            }
            System.out.println("while ended");

            title = book.title;
            creator = book.creator;
            publisher = book.publisher;
            subject = book.subject;
            source = book.source;
            right = book.right;
            identifier = book.identifier;
            language = book.language;
            date = book.date;
            type = book.type;
            description = book.description;
            isFixedLayout = book.isFixedLayout;
            isRTL = book.isRTL;
            isVerticalWriting = book.isVerticalWriting;
            coverItem = book.coverItem;

            orientation = book.orientation;
            // When book.isPubCoder is set, the book's own spread value is ignored and
            // Book.SpreadAuto is used.
            if(book.isPubCoder){
                spread = Book.SpreadAuto;
            }else {
                spread = book.spread;
            }

            // The cover is saved only if the book has a cover item and a non-empty coverPath was
            // set. Its source is opfDir joined to the item's href, which is opened as a URL.
            if(coverItem!=null && coverPath!=null&&coverPath.length()!=0) {
                saveCover(book.opfDir + "/" + coverItem.href, coverPath);
            }

            // The server is stopped only after saveCover, so the cover is fetched while it is
            // still running.
            stopServer();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole resource into memory before opening the output file, so a failed read
     * neither creates nor overwrites coverPath. Any error is printed and swallowed.
     */
    public void saveCover(String sourcePath, String coverPath){
        try {

            URL url = new URL(sourcePath);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = new BufferedInputStream(url.openStream())) {
                byte[] buf = new byte[1024];
                int n = 0;
                while (-1!=(n=in.read(buf)))
                {
                    out.write(buf, 0, n);
                }
            }
            byte[] response = out.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(coverPath)) {
                fos.write(response);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Book getBook(){
        return book;
    }

    public void setContentListener(ContentListener contentListener_){
    }

    public void setContentProvider(ContentProvider contentProvider_){
        contentProvider = contentProvider_;
    }

    public void setFileName(String fileName_){
        fileName = fileName_;
    }
    public void setBaseDirectory(String baseDirectory_){
        baseDirectory = baseDirectory_;
    }
    public void setParseNavMapEnabled(boolean enabled){
    }
    public void setCoverPath(String coverPath_){
        coverPath = coverPath_;
    }

    /**
     * Loads using the file name and base directory set earlier through the setters; the base
     * directory defaults to "". Nothing is loaded without a content provider.
     */
    public void makeInformation(){
        if(contentProvider!=null) { //Use content provider.
            loadBook(fileName,baseDirectory,contentProvider);
        }
    }

    /**
     * Splits the path into its parent directory and file name; a bare file name has no parent, so
     * baseDirectory is null in that case.
     */
    public BookInformation(String filePath, ContentProvider contentProvider_) {
        File file = new File(filePath);
        String baseDirectory = file.getParent();
        String fileName = file.getName();
        loadBook(fileName,baseDirectory,contentProvider_);
    }

    public BookInformation(String filePath, ContentProvider contentProvider_, String coverPath_) {
        File file = new File(filePath);
        String baseDirectory = file.getParent();
        String fileName = file.getName();
        // coverPath must be set before loadBook, because loading is the step that saves the cover.
        setCoverPath(coverPath_);
        loadBook(fileName,baseDirectory,contentProvider_);
    }

    /**
     * Creates an empty Book without loading, so it can be filled later through the setters and
     * makeInformation.
     */
    public BookInformation(){
        book = new Book();
    }

    /**
     * Strips one trailing slash, so "/books/" becomes "/books". A failure is only logged and
     * server keeps its previous value; stopServer skips a null server.
     */
    public void startServer(String baseDirectory,ContentProvider contentProvider)  {
        try {
            if (baseDirectory.endsWith("/")) {
                baseDirectory = baseDirectory.substring(0, baseDirectory.length() - 1);
            }
            server = new LocalServer(port, baseDirectory, contentProvider, null);
            server.start();
        }catch(Exception e){
            CueEntry.log("EPub", "error in startServer " + e.getMessage());
        }
    }

    public void stopServer(){
        if (server != null) server.stop();
    }

}
