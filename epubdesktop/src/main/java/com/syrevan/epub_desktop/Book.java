package com.syrevan.epub_desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.StyleSheet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All parse results live in public fields that the parse methods fill in place. No method here
 * clears manifest, spine, guide or navMap, so running a parse twice on one instance appends every
 * entry a second time.
 */
public class Book{
	/**
	 * Spread values. parseOpf assigns exactly one of them from a rendition:spread meta.
	 */
	static public final int SpreadAuto = 0 ;
	static public final int SpreadLandscape = 1 ;
	static public final int SpreadPortrait = 2 ;
	static public final int SpreadBoth = 4 ;
	static public final int SpreadNone = 8 ;
	
	/**
	 * Orientation values, set by parseOpf from a rendition:orientation meta.
	 */
	static public final int OrientationAuto = 0 ;
	static public final int OrientationLandscape = 1 ;
	static public final int OrientationPortrait = 2 ;
	
	
    /**
     * Stays SpreadAuto unless a rendition:spread meta sets it, or a manifest id holds the marker
     * string checked in parseOpf, which forces SpreadNone.
     */
    public int spread = SpreadAuto;
    public int orientation = OrientationAuto ;

    /**
     * Input field. When ePubPath is empty, checkBasicPaths rewrites it in place into a URL prefix.
     */
    public String baseDirectory = new String();
	public String fileName = new String();	
	/**
	 * Root URL of the unpacked book, and the prefix of every META-INF path. If it is already
	 * non-empty, checkBasicPaths leaves all paths as they are.
	 */
	public String ePubPath = new String();
	/**
	 * Full URL of the package file. opfDir is its parent, and every manifest href is resolved
	 * against that parent.
	 */
	public String opfPath = new String();
	public String opfDir = new String();
	/**
	 * Set by completeSpine. It points at the NCX or the XHTML nav document, whichever getNCXName
	 * picked.
	 */
	public String ncxPath = new String();
	/**
	 * fileName without its last extension. It becomes the last segment of ePubPath.
	 */
	public String pureName = new String();
	public String mediaOverlayPath = new String();
	public GroupNode bodySequence = new GroupNode();
	
	public String title = new String();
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
	/**
	 * 0 means the table of contents is an NCX file and 1 means an XHTML nav document. getNCXName
	 * sets it and parseNCX reads it.
	 */
	public int ncxType;

	public ArrayList<Item> manifest = new ArrayList<Item>();
	public ArrayList<ItemRef> spine = new ArrayList<ItemRef>();
	public ArrayList<Reference> guide = new ArrayList<Reference>();

	/**
	 * Spine entries whose linear attribute contains "no". completeSpine moves them here out of
	 * spine.
	 */
	public ArrayList<ItemRef> spineForLinearNo = new ArrayList<ItemRef>();
	/**
	 * Filled by parseNCX, asynchronously when it is reached through parseXML.
	 */
	public NavPoints navMap = new NavPoints();

	/**
	 * loadDisplayOptions can set this true or false. parseOpf runs after it, so a pre-paginated
	 * rendition:layout meta can only turn it on.
	 */
	public boolean isFixedLayout  ;
	public int fixedWidth;
	public int fixedHeight;
	public double fixedRatio;
	public String displayOptionsXMLPath;
	/**
	 * Manifest id of the table of contents. It comes from the spine toc attribute, and getNCXName
	 * may replace it with "ncx" or "toc".
	 */
	public String NCXID = new String(); 
	/**
	 * Set at the end of parseXML and parseCoreXML. In parseXML this happens before the background
	 * table-of-contents parse has finished.
	 */
	boolean isParsed = false;
	/**
	 * Keys are percent-decoded manifest hrefs. decodeUrl returns null on malformed input, so such
	 * hrefs share one null key, which HashMap allows.
	 */
	private Map<String, String> hrefToIdentifier = new HashMap<String, String>();
	/**
	 * Maps an idref to its position in spine after the linear="no" entries are removed. With
	 * duplicate idrefs the last position wins.
	 */
	private Map<String, Integer> spineIndexById = new HashMap<String, Integer>();
	public boolean isRTL = false;
	public boolean isVerticalWriting = false;
	/**
	 * Value of a name/content meta whose name contains "cover". parseOpf compares it with manifest
	 * ids, ignoring case.
	 */
	private String coverId = "";
	public Item coverItem = null;
	public int res0;
	public int res1;
	public int res2;
	public String etc = ""; 

	public boolean isDirectRead = false;
	public boolean isPubCoder = false;
	public boolean isNamo = false;
	
	public Encryption encryption;
	public Rights rights;
	
	/**
	 * Returns null instead of throwing on bad percent escapes. Like any URLDecoder call, it also
	 * turns '+' into a space.
	 */
	private static String decodeUrl(String encoded) {
	    String ret = null;
	    try {
	        ret = URLDecoder.decode(encoded, "UTF-8");
	    }
	    catch(Exception ex) {
	        return null;
	    }
	    return ret;
	}
	
	/**
	 * Every XML parse in this class builds its factory through this. It turns off external general
	 * and parameter entities and external DTD loading, turns on secure processing and turns off
	 * XInclude. A factory that does not recognise one of these features throws
	 * ParserConfigurationException, and that aborts the calling parse.
	 */
	private static void configureParser(DocumentBuilderFactory factory) throws ParserConfigurationException{
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setXIncludeAware(false);
	}
	
	public Book(){
		isDirectRead = false;
	}
	
	public Book(boolean isDirectRead){
		this.isDirectRead = isDirectRead;
	}	

	/**
	 * One Group per platform element of the display-options file, with one KeyValue per option.
	 */
	private Section displayOptions = new Section();
	
	public void parseDisplayOptions() throws Exception{
		try{
			DocumentBuilderFactory factory             = DocumentBuilderFactory.newInstance();
			configureParser(factory);
			DocumentBuilder documentBuilder            = factory.newDocumentBuilder();
			
			Document document = documentBuilder.parse(this.displayOptionsXMLPath);
			NodeList nodeList    = document.getElementsByTagName("platform"); 
			for( int i = 0 ; i < nodeList.getLength() ; i++ ){
				Node nNode = nodeList.item(i);
				Group group = new Group();
				displayOptions.groups.add(group);
				nNode.getAttributes().getNamedItem("name").getNodeValue();
				
				NodeList chnodeList = nNode.getChildNodes();				

				for( int chn = 0 ; chn < chnodeList.getLength() ; chn++ ){
					Node chNode = chnodeList.item(chn);
					// Only child elements named exactly "option" are kept. Whitespace text nodes
					// between elements are skipped here.
					if( !chNode.getNodeName().equals("option")){
						continue;
					}
					KeyValue option = new KeyValue();
					option.key   =chNode.getAttributes().getNamedItem("name").getNodeValue();
					option.value = chNode.getTextContent();
					if( option.key.equals("fixed-layout") && option.value.equals("true")){
						this.isFixedLayout = true;
					}
					else if( option.key.equals("fixed-layout") && option.value.equals("false")){
						this.isFixedLayout = false;
					}					
					
					group.items.add( option );
				}				
			}			
		}
		catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * Any failure, including a book without this file, resets isFixedLayout to false. Groups added
	 * before a failure stay in displayOptions.
	 */
	private void loadDisplayOptions(){

		// Built under ePubPath, so the path is a URL string that parseDisplayOptions passes
		// straight to the parser.
		this.displayOptionsXMLPath = this.ePubPath + "/META-INF/com.apple.ibooks.display-options.xml"; 
		
		try {
  
			this.parseDisplayOptions();
						
		} catch (Exception ex) {
			this.isFixedLayout  = false;
		}
	}	
		
	public String getCoverURL(){
		String url = null;
		if( coverItem != null  ){
			String fileName = coverItem.href;
			url = this.opfDir + "/" + fileName;
		}
		return url;
	}
		
	public void checkBasicPaths(int portNumber ) throws EpubException{
		if( baseDirectory.isEmpty() || fileName.isEmpty()){
			throw( new EpubException( "FileName or BaseDirectory is mission.") );
		}
	
		if( ePubPath.isEmpty()){
			// Strips at most one trailing slash, so "/books/" becomes "/books" before the scheme
			// is added.
			if( baseDirectory.charAt( baseDirectory.length()-1) == '/' ){	
				baseDirectory = baseDirectory.substring(0, baseDirectory.length()-1);
			}
			
			if( this.isDirectRead ){
				baseDirectory = "file://"+baseDirectory;
			}

			else{
				baseDirectory = "http://localhost:"+portNumber;
			}
		    if (fileName == null) {
		        pureName = null;
		    }
		    else{
		        // Only the last dot counts, so "my.book.epub" yields pureName "my.book". A name
		        // without a dot is kept whole.
		        int pos = fileName.lastIndexOf(".");
		        if( pos==-1 ){
		            pureName = fileName;
		        }
		        else {

		            pureName = fileName.substring(0, pos);
		        }
		    }
            this.ePubPath = baseDirectory+'/'+pureName;
		}
	}

	/**
	 * Cuts at the last slash: "a/b/c.opf" gives "a/b", while "c.opf", "/c.opf", null, "" and "/"
	 * all give "".
	 */
	public String extractDirectoryPath(String filePath){
		if( filePath == null || filePath.equals("") || filePath.equals("/") ){
			return "";
		}
		int index = filePath.lastIndexOf('/');
		if( index >= 0  ){
			return filePath.substring(0, index);
		}
		return "";
	}
	
	/**
	 * Wraps extractDirectoryPath and returns null instead of throwing if anything fails.
	 */
	public String getParentPath(String filePath){
		try{
			return extractDirectoryPath( filePath );
		}
		catch( Exception ex ){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Drops a namespace prefix, so "dc:title" becomes "title" and "opf:metadata" becomes
	 * "metadata". Node names such as "#text" have no colon and come back unchanged.
	 */
	public String getLocalName( String name ){
		if( name == null )
			return null;
		int index = name.lastIndexOf(":");
		if( index == -1 ){
			return name;
		}
		return name.substring( index+1, name.length());
	}

	public String removeFilePrefix(String url){
		if( url == null )
			return null;
		int index = url.lastIndexOf("file://");
		if( index == -1 ){
			return url;
		}
		return url.substring( 7, url.length());
	}

	/**
	 * Picks the source from the prefix: a file URL is read as a local path with the scheme
	 * removed, "http..." is opened as a URL, and anything else is treated as a plain file path.
	 * The whole stream is decoded as UTF-8 into one string, and closing the reader closes the
	 * stream.
	 */
	public String getXML(String baseURL)throws Exception {
		try{
			InputStream   is;
			if( baseURL.startsWith("file")){
				String baseDirURL = removeFilePrefix(baseURL);
				
				File xmlFile = new File( baseDirURL );
				is = new FileInputStream( xmlFile );
			}
			else if( baseURL.startsWith("http") ){
				URL                         url                  = new URL( baseURL );
				url.openConnection();
				is = url.openStream();
			}
			else{
				File xmlFile = new File( baseURL );
				is =new FileInputStream( xmlFile );
			}
			StringBuffer buffer = new StringBuffer();
			try (InputStreamReader reader = new InputStreamReader(is, "UTF-8")) {
				char[] b = new char[4096];
				// Reads in 4096-char chunks and appends only the n chars actually read, so the
				// last partial chunk adds no stale characters.
				for (int n; (n = reader.read(b)) != -1;){
					buffer.append(b, 0, n);
				}
			}
			String s =buffer.toString();
			return s;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public void debug(String log){
		CueEntry.log("EPub", log);
	}
	
	/**
	 * Gives a millisecond-resolution timestamp for display(). A new SimpleDateFormat is built on
	 * every call, which avoids sharing that non-thread-safe class.
	 */
	public String getTime(){
		String PATTERN = "yyyy-MM-dd_HH:mm:ss.SSS";
		SimpleDateFormat format = new SimpleDateFormat( PATTERN );
		String strgDate = format.format(System.currentTimeMillis());
		return strgDate;
	}
	public void display(String log){
		System.out.println(getTime()+" "+log);
	}
	/**
	 * Search order: the id in NCXID, or "ncx" when NCXID is empty or contains "null", read as an
	 * NCX (ncxType 0). Next, an item with id "toc", read as a nav document (ncxType 1). Last, the
	 * first item whose properties contain "nav". Returns null and leaves ncxType unchanged when
	 * none match.
	 */
	public String getNCXName(){
		if( this.NCXID == null || this.NCXID.length() == 0 || this.NCXID.contains("null")) {
			this.NCXID = "ncx";
		}
		for( int i = 0 ; i < manifest.size(); i++ ){
			Item item = manifest.get(i);			
			if( item.identifier.equals( this.NCXID) ){
				ncxType = 0;
				return item.href;
			}
		}
		// NCXID stays "toc" even when this loop and the next find nothing.
		this.NCXID = "toc";
		for( int i = 0 ; i < manifest.size(); i++ ){
			Item item = manifest.get(i);			
			if( item.identifier.equals( this.NCXID) ){
				ncxType = 1;
				return item.href;
			}
		}		
		for( int i = 0 ; i < manifest.size(); i++ ){
			Item item = manifest.get(i);
			
			// This is a substring test, so any properties value that contains "nav" inside a
			// longer token also matches.
			if( item.properties.contains("nav") ){
				ncxType = 1;
				return item.href;
			}
		}
		
		return null;
	}
	
	/**
	 * Linear search that returns the first matching id's href, or null when no item has that id.
	 */
	public String getHRef( String identifier ){
		
		for( int i = 0 ; i < manifest.size(); i++ ){
			Item item = manifest.get(i);			
			if( item.identifier.equals( identifier) ){
				
				return item.href;
			}
		}
		return null;
	}	
	
	/**
	 * The first manifest item with this id decides. An unknown id gives false.
	 */
	public boolean hasMediaOverlay( String identifier){
		for( int i = 0 ; i < manifest.size(); i++ ){
			Item item = manifest.get(i);			
			if( item.identifier.equals( identifier) ){
				if( item.hasMediaOverlay)
					return true;
				else
					return false;
			}
		}
		return false;
	}
	
	public String getMediaOverlayIdentifier( String identifier ){
		for( int i = 0 ; i < manifest.size(); i++ ){
			Item item = manifest.get(i);			
			if( item.identifier.equals( identifier) ){								
				return item.mediaOverlayIdentifier;
			}
		}
		return null;
	}
	
	public String getLastCompenentFromUrl(String url){
		return url.replaceFirst(".*/([^/?]+).*", "$1");
	}


	/**
	 * Must run after the manifest and spine are filled, which parseOpf guarantees by calling it
	 * last. Any exception is printed and swallowed, so spine may be left partly resolved and
	 * spineIndexById partly filled.
	 */
	public void completeSpine(){
		try{
			display("completeSpine() started");
			// When getNCXName finds nothing, this ends in "/null", which parseNCXDocument and parseNavDocument
			// test for to skip loading.
			ncxPath = opfDir + "/" + getNCXName(); 
			
			// Size taken before any removal, for the backward removal loop below.
			int beforeRemovalSize = spine.size();		
			for( int i = 0 ; i < spine.size(); i++){
				ItemRef itemRef = spine.get(i);
				// An idref missing from the manifest gives a null href, so fullPath ends in
				// "/null".
				String hrefWithHashLocation = this.getHRef(itemRef.idRef); 
				itemRef.fullPath = this.opfDir + "/" + hrefWithHashLocation;
				itemRef.href = hrefWithHashLocation;;
				
	        	if( hasMediaOverlay( itemRef.idRef)){
	        		String mediaOverlayHRef = getHRef( getMediaOverlayIdentifier(itemRef.idRef) );
	    			
					// Only the file name is percent-encoded and directories stay as written. For
					// example, "smil/ch 1.smil" becomes "smil/ch%201.smil" (URLEncoder's '+' for a
					// space is put back as %20, which the server decodes).
					String encodedFileName = getLastCompenentFromUrl(mediaOverlayHRef);					
					String target = URLEncoder.encode(encodedFileName, "UTF-8").replace("+", "%20");		
					String encodedFullPath = mediaOverlayHRef.replace( encodedFileName, target);
	       			itemRef.mediaOverlayPath = opfDir + "/" + encodedFullPath;
	       			itemRef.hasMediaOverlay  = true;
	        	}
				
			}
			
			// The linear="no" entries are copied out first and only then removed, so
			// spineForLinearNo keeps their spine order.
			for(ItemRef itemRef:spine){
				if(itemRef.linear.contains("no")){
					spineForLinearNo.add(itemRef);
				}
			}
			// Removes from the end backward, so each removal does not shift the entries that are
			// still to be checked.
			for( int i = beforeRemovalSize-1; i >= 0; i--){
				ItemRef itemRef = spine.get(i);
				if(itemRef.linear.contains("no")){
					spine.remove(i);
				}
			}			
			// Indices are taken from the reduced spine, so they match getChapterTitle and the
			// chapterIndex values stored in navMap. Entries moved to spineForLinearNo get no
			// index.
			for( int i = 0 ; i < spine.size(); i++){
				ItemRef itemRef = spine.get(i);
				spineIndexById.put( itemRef.idRef, i);
			}
			display("completeSpine() ended");	
		}
		catch( Exception ex ){
			ex.printStackTrace();
		}
	}	
	

	/**
	 * Only the first rootfile element is used, and its full-path is taken relative to ePubPath.
	 * Example: "OEBPS/content.opf" gives opfPath ".../novel/OEBPS/content.opf" and opfDir
	 * ".../novel/OEBPS". A missing element or attribute throws, and parseXML and parseCoreXML stop
	 * there.
	 */
	public void parseContainer() throws Exception{	

		try {			
			String containerURL = this.ePubPath+"/META-INF/container.xml";			
			URL                         url                  = new URL( containerURL );
			URLConnection               urlConn              = url.openConnection();

			// Set before getInputStream, which is the call that actually connects. Only the
			// connect phase is limited to one second; the read has no timeout.
			urlConn.setConnectTimeout(1000);
			
			DocumentBuilderFactory      documentBuilderFactory     = DocumentBuilderFactory.newInstance();
			configureParser(documentBuilderFactory);
			DocumentBuilder             documentBuilder            = documentBuilderFactory.newDocumentBuilder();
			Document                    document                   = documentBuilder.parse(urlConn.getInputStream());
			NodeList                    nodeList                   = document.getElementsByTagName("rootfile");
			Node                        node                       = nodeList.item(0);
			String                      opfFilePath                = node.getAttributes().getNamedItem("full-path").getNodeValue();			
	
			this.opfPath = this.ePubPath+"/"+opfFilePath;
			this.opfDir  = getParentPath(this.opfPath);
		} 
		catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}	
	}

	/**
	 * URL connections report a missing file as FileNotFoundException, and that case is treated as
	 * an unencrypted book, leaving encryption null. Every other failure is printed and rethrown.
	 */
	public void parseEncryption() throws Exception{	

		try {			
			String encryptionURL = this.ePubPath+"/META-INF/encryption.xml";
			URL                         url                  = new URL( encryptionURL ); 
			URLConnection               urlConn              = url.openConnection();
			urlConn.setConnectTimeout(1000);
			DocumentBuilderFactory      documentBuilderFactory     = DocumentBuilderFactory.newInstance();
			configureParser(documentBuilderFactory);
			DocumentBuilder             documentBuilder            = documentBuilderFactory.newDocumentBuilder();
			Document document                    = documentBuilder.parse(urlConn.getInputStream());
			// Created only after the document has parsed, so encryption is either null or fully
			// built from this file.
			this.encryption = new Encryption();
			if( document.getDocumentElement().getAttributes().getNamedItem("uuid") != null){
				this.encryption.uuid = document.getDocumentElement().getAttributes().getNamedItem("uuid").getNodeValue();
			}
			
			// The default factory is not namespace-aware, so this lookup matches the qualified tag
			// name as written. Children below are compared by local name, so their prefixes do not
			// matter.
			NodeList                    nodeList                   = document.getElementsByTagName("EncryptedData");
			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node node  = nodeList.item(i);
				EncryptedData ed = new EncryptedData();
				if( node.getAttributes().getNamedItem("Id") != null){
					String id = node.getAttributes().getNamedItem("Id").getNodeValue();
					ed.identification = id;
					
				}
				NodeList chnodeList = node.getChildNodes();				
				for( int chn = 0 ; chn < chnodeList.getLength() ; chn++ ){
					Node chNode = chnodeList.item(chn);
					String localName = getLocalName(chNode.getNodeName());

					if( localName.equals("EncryptionMethod")){
						EncryptedMethod em = new EncryptedMethod();
						if( chNode.getAttributes().getNamedItem("Algorithm") != null){
							String alg = chNode.getAttributes().getNamedItem("Algorithm").getNodeValue();
							em.algorithm = alg;
						}	
						ed.encryptedMethod = em;
					}																	
					if( localName.equals("KeyInfo")){
						KeyInfo ki = new KeyInfo();	
						NodeList chnodeList1 = chNode.getChildNodes();
						for( int chn1 = 0 ; chn1 < chnodeList1.getLength() ; chn1++ ){
							Node chNode1 = chnodeList1.item(chn1);
							String localName1 = getLocalName(chNode1.getNodeName());		
							if( localName1.equals("resource")){
								ki.resource = chNode1.getTextContent();
							}
							if( localName1.equals("KeyName")){
								ki.keyName = chNode1.getTextContent();
							}
							if( localName1.equals("RetrievalMethod")){
								RetrievalMethod rm = new RetrievalMethod();
								if( chNode1.getAttributes().getNamedItem("URI") != null){
									rm.uri = chNode1.getAttributes().getNamedItem("URI").getNodeValue();
								}
								if( chNode1.getAttributes().getNamedItem("Type") != null){
									rm.type = chNode1.getAttributes().getNamedItem("Type").getNodeValue();
								}								
								ki.retrievalMethod = rm;
							}						
						}		
						ed.keyInfo = ki;
					}									
					if( localName.equals("CipherData")){
						CipherData cd = new CipherData();					
						NodeList chnodeList1 = chNode.getChildNodes();
						for( int chn1 = 0 ; chn1 < chnodeList1.getLength() ; chn1++ ){
							Node chNode1 = chnodeList1.item(chn1);
							String localName1 = getLocalName(chNode1.getNodeName());
							if( localName1.equals("CipherReference")){
								if( chNode1.getAttributes().getNamedItem("URI") != null){
									String uri = chNode1.getAttributes().getNamedItem("URI").getNodeValue();
									// EncryptedData references are percent-decoded, while the
									// EncryptedKey branch below stores the URI as written.
									cd.cipherReference = URLDecoder.decode(uri, "UTF-8");
								}
							}
							if( localName1.equals("CipherValue")){
								cd.cipherValue = chNode1.getTextContent();
							}								
						}		
						ed.cipherData = cd;
					}												
				}		
				this.encryption.encryptedDatas.add(ed);
			}
			// Same walk as above, for EncryptedKey elements, collected into encryptedKeys.
			nodeList  = document.getElementsByTagName("EncryptedKey");
			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node node  = nodeList.item(i);
				EncryptedKey ek = new EncryptedKey();
				if( node.getAttributes().getNamedItem("Id") != null){
					String id = node.getAttributes().getNamedItem("Id").getNodeValue();
					ek.identification = id;
					
				}
				NodeList chnodeList = node.getChildNodes();				
				for( int chn = 0 ; chn < chnodeList.getLength() ; chn++ ){
					Node chNode = chnodeList.item(chn);
					String localName = getLocalName(chNode.getNodeName());

					if( localName.equals("EncryptionMethod")){
						EncryptedMethod em = new EncryptedMethod();
						if( chNode.getAttributes().getNamedItem("Algorithm") != null){
							String alg = chNode.getAttributes().getNamedItem("Algorithm").getNodeValue();
							em.algorithm = alg;
						}	
						ek.encryptedMethod = em;
					}																	
					if( localName.equals("KeyInfo")){
						KeyInfo ki = new KeyInfo();	
						NodeList chnodeList1 = chNode.getChildNodes();
						for( int chn1 = 0 ; chn1 < chnodeList1.getLength() ; chn1++ ){
							Node chNode1 = chnodeList1.item(chn1);
							String localName1 = getLocalName(chNode1.getNodeName());					
							if( localName1.equals("resource")){
								ki.resource = chNode1.getTextContent();
							}
							if( localName1.equals("KeyName")){
								ki.keyName = chNode1.getTextContent();
							}
							if( localName1.equals("RetrievalMethod")){
								RetrievalMethod rm = new RetrievalMethod();
								if( chNode1.getAttributes().getNamedItem("URI") != null){
									rm.uri = chNode1.getAttributes().getNamedItem("URI").getNodeValue();
								}
								if( chNode1.getAttributes().getNamedItem("Type") != null){
									rm.type = chNode1.getAttributes().getNamedItem("Type").getNodeValue();
								}								
								ki.retrievalMethod = rm;
							}						
						}		
						ek.keyInfo = ki;
					}									
					if( localName.equals("CipherData")){
						CipherData cd = new CipherData();					
						NodeList chnodeList1 = chNode.getChildNodes();
						for( int chn1 = 0 ; chn1 < chnodeList1.getLength() ; chn1++ ){
							Node chNode1 = chnodeList1.item(chn1);
							String localName1 = getLocalName(chNode1.getNodeName());							
							if( localName1.equals("CipherReference")){
								if( chNode1.getAttributes().getNamedItem("URI") != null){
									String uri = chNode1.getAttributes().getNamedItem("URI").getNodeValue();
									cd.cipherReference = uri;
								}
							}
							if( localName1.equals("CipherValue")){
								cd.cipherValue = chNode1.getTextContent();
							}								
						}		
						ek.cipherData = cd;
					}												
				}		
				this.encryption.encryptedKeys.add(ek);
			}			
			debug("parseEncryption finished");
		} 
		catch(FileNotFoundException ex){
			System.out.println("No Encription XML");
		}
		catch(Exception ex ){
			ex.printStackTrace();
			throw ex;
		}	
	}
	/**
	 * Has an empty body, so rights is never set by the parse entry points.
	 */
	public void parseRights() throws Exception{
		
	}
	
	/**
	 * Reads the package document in a fixed order: rendition and name/content metas, Dublin Core
	 * metadata, manifest, spine, cover fallback and guide. It then sets isVerticalWriting and
	 * calls completeSpine. The manifest must be complete before completeSpine resolves spine
	 * hrefs. A missing metadata, manifest or spine element, or a missing required attribute,
	 * throws and is rethrown.
	 */
	public void parseOpf() throws Exception {
		try{
			display("parseOpf #0");
			URL opfURL = new URL( this.opfPath );
			URLConnection               urlConn              = opfURL.openConnection();
			urlConn.setConnectTimeout(1000);
			DocumentBuilderFactory      documentBuilderFactory     = DocumentBuilderFactory.newInstance();
			configureParser(documentBuilderFactory);
			DocumentBuilder             documentBuilder            = documentBuilderFactory.newDocumentBuilder();
			Document                    document                   = documentBuilder.parse(urlConn.getInputStream());
			display("parseOpf #1");

			// Covers both meta forms: EPUB 3 property metas with text content and EPUB 2
			// name/content metas.
			NodeList	nodeList   = document.getElementsByTagName("meta");	
			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node node  = nodeList.item(i);
				
				if( node.getAttributes().getNamedItem("property") != null){
					String nodeValue = node.getAttributes().getNamedItem("property").getNodeValue();
					if( nodeValue.equals("rendition:layout") ){
						String textContent = node.getTextContent();				
						if( textContent != null && textContent.equals("pre-paginated")){
							this.isFixedLayout = true;
						}
					}
					// An unrecognised value leaves spread unchanged. A later meta with a known
					// value overwrites an earlier one.
					if(  nodeValue.equals("rendition:spread") ){
						String textContent = node.getTextContent();				
						if( textContent != null ){
							if( textContent.equals("none")){
								this.spread = this.SpreadNone;
							}
							else if( textContent.equals("landscape")){
								this.spread = this.SpreadLandscape;
							}
							else if( textContent.equals("portrait")){
								this.spread = this.SpreadPortrait;
							}
							else if( textContent.equals("both")){
								this.spread = this.SpreadBoth;
							}
							else if( textContent.equals("auto")){
								this.spread = this.SpreadAuto;
							}
						}
					}							
					if(  nodeValue.equals("rendition:orientation") ){
						String textContent = node.getTextContent();				
						if( textContent != null){
							if( textContent.equals("landscape")){
								this.orientation = this.OrientationLandscape;
							}
							else if( textContent.equals("portrait")){
								this.orientation = this.OrientationPortrait;
							}
							else if( textContent.equals("auto")){
								this.orientation = this.OrientationAuto;
							}
						}
					}							
				}
			
				// A name meta without a content attribute throws a NullPointerException and aborts
				// parseOpf.
				if( node.getAttributes().getNamedItem("name") != null){				
					String nodeName    = node.getAttributes().getNamedItem("name").getNodeValue();					
					String nodeContent = node.getAttributes().getNamedItem("content").getNodeValue();
					// Substring test, so names such as "cover" or "cover-image" both set coverId,
					// and the last such meta wins.
					if( nodeName.contains("cover") ){
						this.coverId = nodeContent;
					}
					// Generator metas only set the isPubCoder and isNamo flags when their content
					// contains the matching tool name.
					if( nodeName.contains("generator") && nodeContent.contains("PubCoder") ){
						isPubCoder = true;
					}
	                if( nodeName.contains("generator") && nodeContent.contains("Namo")){
	                    isNamo = true;
	                }
				}
			}
			
			display("parseOpf #1");
			// Tag lookup is by qualified name, so both an unprefixed and an "opf:"-prefixed
			// metadata element are tried.
			Node metaNode = document.getElementsByTagName("metadata").item(0);
			if( metaNode == null){
				metaNode = document.getElementsByTagName("opf:metadata").item(0);
			}
			nodeList = metaNode.getChildNodes();

			// Compared by local name, so "dc:title" and "title" are both read. A repeated element
			// overwrites the earlier one, so the last dc:title wins.
			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node node  = nodeList.item(i);
				String localName = getLocalName(node.getNodeName());				
				if( localName.equals("title") )
					this.title = node.getTextContent();
				else if( localName.equals("creator") )
					this.creator = node.getTextContent();
				else if( localName.equals("subject") )
					this.subject = node.getTextContent();
				else if( localName.equals("language") )
					this.language = node.getTextContent();	
				else if( localName.equals("rights") )
					this.right = node.getTextContent();
				else if( localName.equals("publisher") )
					this.publisher = node.getTextContent();
				else if( localName.equals("identifier") )
					this.identifier = node.getTextContent();
				else if( localName.equals("description") )
					this.description = node.getTextContent();
				else if( localName.equals("source") )
					this.source = node.getTextContent();
				else if( localName.equals("date") )
					this.date = node.getTextContent();					
			}
			display("parseOpf #2");
			Node                        manifestNode   = document.getElementsByTagName("manifest").item(0);			
			nodeList = manifestNode.getChildNodes();
			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node node  = nodeList.item(i);
				String localName = getLocalName(node.getNodeName());				
				if( localName.equals("item") ){
					Item item = new Item();
					item.identifier = node.getAttributes().getNamedItem("id").getNodeValue();
					
					// A case-insensitive match on this marker in any item id forces SpreadNone,
					// even after a rendition:spread meta.
					if( item.identifier.toLowerCase().contains("palaoo_options")){
						spread = SpreadNone;
					}
					
					// href and media-type are required. A missing one throws a
					// NullPointerException that aborts parseOpf.
					item.href       = node.getAttributes().getNamedItem("href").getNodeValue();
					
					item.mediaType  = node.getAttributes().getNamedItem("media-type").getNodeValue();	
					if(  node.getAttributes().getNamedItem("properties") != null ){
						item.properties = node.getAttributes().getNamedItem("properties").getNodeValue();	
					}						
					if( node.getAttributes().getNamedItem("media-overlay") != null ){
						item.mediaOverlayIdentifier = node.getAttributes().getNamedItem("media-overlay").getNodeValue();
						item.hasMediaOverlay = true;
					}					
					// Cover matching ignores case. Because coverId starts empty, no item matches
					// until a cover meta has been read.
					if( item.identifier.equalsIgnoreCase(this.coverId) ){
						this.coverItem = item;
					}
					this.manifest.add(item);
					
					// Indexed by decoded href so getChapterIndex can match NCX and nav links in
					// either encoded or plain form.
					String decodedHref = decodeUrl(item.href);
					this.hrefToIdentifier.put(decodedHref, item.identifier);

				}
			}
			display("parseOpf #3");
			Node                        spineNode   = document.getElementsByTagName("spine").item(0);

			try{
				// A missing toc attribute makes getNamedItem return null, and the
				// NullPointerException lands here and gives "ncx".
				this.NCXID       = spineNode.getAttributes().getNamedItem("toc").getNodeValue();						
			}
			catch(Exception ex){
				this.NCXID = "ncx";
			}

			try{
				// Only "rtl", in any case, sets isRTL here. A missing attribute falls into the
				// catch and gives false. checkRTLInCSS can still set it later.
				String pageProgressionDirection = spineNode.getAttributes().getNamedItem("page-progression-direction").getNodeValue();
				
				if( pageProgressionDirection.equalsIgnoreCase("rtl") ){
					this.isRTL = true;
				}
				else{
					this.isRTL = false;
				}
			} 
			catch(Exception ex){
				this.isRTL = false;
			}				
			display("parseOpf #4");			
			nodeList  = spineNode.getChildNodes();
			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node node  = nodeList.item(i);				
				String localName = getLocalName(node.getNodeName());
				// A missing linear attribute is recorded as "yes", so completeSpine keeps the
				// entry in spine.
				if( localName.equals("itemref") ){
					ItemRef itemref = new ItemRef();
					itemref.idRef = node.getAttributes().getNamedItem("idref").getNodeValue();					
					Node linearNode = node.getAttributes().getNamedItem("linear");
					if( linearNode != null ){
						itemref.linear = linearNode.getNodeValue();
					}
					else{
						itemref.linear = "yes";
					}
					this.spine.add(itemref); 
				}
			}
			display("parseOpf #5");
			// The fallback takes image items whose href or id contains "cover". The loop does not
			// break, so the last such item in manifest order wins.
			if( coverItem == null){
				for( int i = 0 ; i < manifest.size(); i++ ){
					Item item = manifest.get(i);
					if( item.mediaType.contains("image") ){
						if( item.href.contains("cover") || item.identifier.contains("cover")){
							coverItem = item;
						}
					}
				}
			}
			display("parseOpf #6");
			// Guide is optional. Each reference keeps only the attributes present and stays in
			// document order.
			Node                        referenceNode   = document.getElementsByTagName("guide").item(0);
			if( referenceNode != null ){
				
				nodeList = referenceNode.getChildNodes();
				for( int i = 0 ; i < nodeList.getLength(); i++ ){
					Node node  = nodeList.item(i);				
					String localName = getLocalName(node.getNodeName());
					if( localName.equals("reference") ){		
						Reference ref = new Reference();
						if( node.getAttributes().getNamedItem("type") != null){
							String type = node.getAttributes().getNamedItem("type").getNodeValue();
							ref.type = type;
						}
						if( node.getAttributes().getNamedItem("title") != null){
							String title = node.getAttributes().getNamedItem("title").getNodeValue();
							ref.title = title;
						}
						if( node.getAttributes().getNamedItem("href") != null){
							String href = node.getAttributes().getNamedItem("href").getNodeValue();
							ref.href = href;
						}	
						guide.add( ref );
					}
				}
			}	
			display("parseOpf #6");			
			// A substring match on the language, so "zh-TW" or "ja-JP" qualifies, but only
			// together with an rtl page progression.
			if( this.isRTL && ( this.language.contains("ja") || this.language.contains("ko") || this.language.contains("zh"))){
				this.isVerticalWriting = true;
			}
			else{
				this.isVerticalWriting = false;
			}
			display("parseOpf #7");
			// Needs manifest, spine and NCXID, all filled above.
			completeSpine();
			display("parseOpf #8");			
		}
		catch( Exception ex ){
			ex.printStackTrace();
			throw ex;
		}		
	}	
	/**
	 * Dispatches on the ncxType that getNCXName set during completeSpine, so it must run after
	 * parseOpf.
	 */
	public void parseNCX() throws Exception{
		try{
			if( this.ncxType == 0 ){
				parseNCXDocument();
			}
			else{
				parseNavDocument();
			}	
		}
		catch( Exception ex ){
			throw ex;
		}
	}

	/**
	 * Returns "" for an empty spine or an index past its end. A negative index throws from get.
	 * The returned title may be null until resolveSpineTitle has run.
	 */
	public String getChapterTitle(int chapterIndex){
		if( this.spine == null ){
			return "";
		}
		if( this.spine.size() == 0){
			return "";
		}
		if( chapterIndex > this.spine.size()-1) {
			return "";
		}
		ItemRef ref=this.spine.get(chapterIndex);
		return ref.title;
	}	
	
	/**
	 * Compares decoded file names only, ignoring directories and case. Example: fullPath
	 * ".../Text/ch%201.xhtml" gives "ch 1.xhtml", which matches a navPoint sourcePath
	 * "Text/ch%201.xhtml". The first matching navPoint supplies the title, and any exception gives
	 * null.
	 */
	final String resolveSpineTitle(int chapterIndex){	   
	    try{
	    	ItemRef spineItem = spine.get(chapterIndex);
	    	String spineName =URLDecoder.decode(new File(spineItem.fullPath).getName(),"UTF-8");
	    	String title = null;

	        for( int i = 0 ; i < this.navMap.getSize(); i++ ){
	            NavPoint navPoint = this.navMap.getNavPoint(i);
	            // sourcePath is stored without its '#' part, so indexOf yields -1 here and
	            // substring(0) keeps the whole path.
	            String base = navPoint.sourcePath.substring( navPoint.sourcePath.indexOf("#")+1);
	          	String name = new File(base).getName();
	            name = URLDecoder.decode(name,"UTF-8");
	            
	            if( name.equalsIgnoreCase(spineName)){
	                title =  navPoint.text;
	                break;
	            }
	        }
	        
	        // With no matching navPoint, spine index 0 gets the literal "Title" and every other
	        // index gets null.
	        if(title == null) {
	        	if( chapterIndex == 0){
	        		title = "Title";
	        	}
	        	else{
	        		title = null;
	        	}
	        }
	        return title;
	        

	    }
	    catch(Exception ex){
	    	return null;
	    }    
	}

	/**
	 * Maps a table-of-contents link to a spine position. It first looks up the exact decoded href,
	 * then falls back to any manifest href containing it (the last match wins), then uses
	 * spineIndexById. Example: "Text/ch1.xhtml" with id "c1" at spine position 3 gives 3. Unknown
	 * links, and items moved to spineForLinearNo, give 0.
	 */
	private int getChapterIndex( String sourcePath ){
		String decoded = decodeUrl( sourcePath );
		
		String idref = hrefToIdentifier.get(decoded);
		if( idref == null || idref.length() == 0 ){	
			for( int i = 0 ; i < manifest.size(); i++ ){
				Item item = manifest.get(i);
				if( item.href.contains( decoded)){
					idref = item.identifier;
				}
			}
		}
		if( idref == null || idref.length() == 0 ){
			return 0;
		}
						
		int chapterIndex = 0;
		try
		{
			// Unboxing a null from the map throws a NullPointerException, which the catch turns
			// into 0.
			chapterIndex = spineIndexById.get(idref);
	    }
	    catch(Exception ex)
	    {
	         chapterIndex = 0;
	    }		    
		
		return chapterIndex;
	}
	
	/**
	 * Returns quietly when ncxPath contains "null", which is the form completeSpine writes when no
	 * table of contents was found.
	 */
	public void parseNCXDocument() throws Exception{
		try {	
			if( this.ncxPath.contains("null") ) return;
			URL ncxURL = new URL( this.ncxPath );
			URLConnection               urlConn              = ncxURL.openConnection();
			urlConn.setConnectTimeout(1000);
			DocumentBuilderFactory      documentBuilderFactory     = DocumentBuilderFactory.newInstance();
			configureParser(documentBuilderFactory);
			DocumentBuilder             documentBuilder            = documentBuilderFactory.newDocumentBuilder();
			Document document                    = documentBuilder.parse(urlConn.getInputStream());
			// getElementsByTagName returns every navPoint in document preorder, nested ones
			// included. playOrder therefore counts them from 0 in that order, whatever their
			// playOrder attributes say.
			NodeList	nodeList   = document.getElementsByTagName( "navPoint" );	
			int playOrder = 0;

			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node node = nodeList.item(i);	
				String localName = getLocalName(node.getNodeName());
				if( localName.equals("navPoint") ){
					NavPoint navPoint = new NavPoint();
					NodeList chnodeList  = node.getChildNodes();
					for( int chi = 0 ; chi < chnodeList.getLength(); chi++ ){
						Node chNode  = chnodeList.item(chi);
						// Only direct children are examined, and if a navLabel holds several text
						// elements the last one wins.
						if( chNode.getNodeName().equals("navLabel") ){
							NodeList gnodes  = chNode.getChildNodes();	
							for( int gni = 0 ; gni < gnodes.getLength(); gni++ ){
								Node gchNode  = gnodes.item( gni );
								if( gchNode.getNodeName().equals("text")){
									navPoint.text = gchNode.getTextContent();
								}								
							}						
						}
						if( chNode.getNodeName().equals("content") ){
							navPoint.sourcePathWithHashLocation = chNode.getAttributes().getNamedItem("src").getNodeValue();
							
							// Splits at the first '#': "ch1.xhtml#sec2" gives sourcePath
							// "ch1.xhtml" and hashLocation "sec2". A link without '#' gets an
							// empty hashLocation.
							int index = navPoint.sourcePathWithHashLocation.indexOf('#');
							if( index != -1 ){
								navPoint.sourcePath  = navPoint.sourcePathWithHashLocation.substring( 0     , index );
								navPoint.hashLocation = navPoint.sourcePathWithHashLocation.substring( index+1 , navPoint.sourcePathWithHashLocation.length());
							}
							else{
								navPoint.sourcePath   = navPoint.sourcePathWithHashLocation;
								navPoint.hashLocation = "";
							}
						}						
					}
					
					// depth is the number of enclosing navPoint elements
					Node parentNode = node.getParentNode();
					// A top-level navPoint gets depth 0 and a navPoint inside one other gets 1.
					// The loop stops at the first ancestor that is not a navPoint.
					while( parentNode != null && parentNode.getNodeName().equals("navPoint" )){
						parentNode = parentNode.getParentNode();
						navPoint.depth++;
					}
					navPoint.index        = playOrder;
					navPoint.chapterIndex = getChapterIndex( navPoint.sourcePath );
					this.navMap.addNavPoint(navPoint);	
					playOrder++;
				}
			}	
		} 
		catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Takes every "a" element in the document in document order, including links outside the
	 * table-of-contents nav. Each one is flat at depth 0 and indexed by its position. An anchor
	 * without href throws a NullPointerException.
	 */
	public void parseNavDocument() throws Exception{
		try {	
			if( this.ncxPath.contains("null") ) return;
			URL ncxURL = new URL( this.ncxPath );
			URLConnection               urlConn              = ncxURL.openConnection();
			urlConn.setConnectTimeout(1000);
			DocumentBuilderFactory      documentBuilderFactory     = DocumentBuilderFactory.newInstance();
			configureParser(documentBuilderFactory);
			DocumentBuilder             documentBuilder            = documentBuilderFactory.newDocumentBuilder();
			Document document                    = documentBuilder.parse(urlConn.getInputStream());
			NodeList	nodeList   = document.getElementsByTagName( "a" );	

			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				NavPoint navPoint = new NavPoint();
				Node node = nodeList.item(i);	
									
				navPoint.sourcePathWithHashLocation = node.getAttributes().getNamedItem("href").getNodeValue();
				
				int index = navPoint.sourcePathWithHashLocation.indexOf('#');
				if( index != -1 ){
					navPoint.sourcePath  = navPoint.sourcePathWithHashLocation.substring( 0     , index );
					navPoint.hashLocation = navPoint.sourcePathWithHashLocation.substring( index+1 , navPoint.sourcePathWithHashLocation.length());
				}
				else{
					navPoint.sourcePath   = navPoint.sourcePathWithHashLocation;
					navPoint.hashLocation = "";
				}
								
				// getTextContent joins the text of nested elements, so markup inside a link is
				// flattened into one label.
				navPoint.text = node.getTextContent();				
				navPoint.depth = 0;
				navPoint.index        = i;
				navPoint.chapterIndex = getChapterIndex( navPoint.sourcePath );
				this.navMap.addNavPoint(navPoint);	
			}	
		} 
		catch(Exception ex){
			throw ex;
		}
	}	
	

	/**
	 * Builds a tree from a SMIL body or seq element. Each par child becomes a Parallel, each seq
	 * child becomes a nested GroupNode through recursion, and every other child is ignored.
	 * Children keep their document order.
	 */
	public GroupNode makeSequence( Node node ) throws Exception{
		try{
			GroupNode seq = new GroupNode();
			String nodeName = node.getNodeName();
			getLocalName(nodeName);
			
			if( !nodeName.equalsIgnoreCase("body")){
				if( node.getAttributes().getNamedItem("id") != null){
					node.getAttributes().getNamedItem("id").getNodeValue();
				}
				if( node.getAttributes().getNamedItem("epub:textref") != null){
					node.getAttributes().getNamedItem("epub:textref").getNodeValue();
				}				
				if( node.getAttributes().getNamedItem("epub:type") != null){
					node.getAttributes().getNamedItem("epub:type").getNodeValue();
				}				
			}
			
			NodeList	nodeList   = node.getChildNodes();
			for( int i = 0 ; i < nodeList.getLength(); i++ ){
				Node childNode  = nodeList.item(i);
				String childLocalName = getLocalName( childNode.getNodeName() );

				// Missing id, epub:type, src or clip attributes leave the defaults of Parallel and
				// its text and audio members as they were.
				if( childLocalName.equalsIgnoreCase("par")){
					Parallel          parallel       = new Parallel();
						      String      id         = "";
						      String      type       = "";
					
					if( childNode.getAttributes().getNamedItem("id") != null){
						id = childNode.getAttributes().getNamedItem("id").getNodeValue();
						parallel.parId = id;
					}
					
					if( childNode.getAttributes().getNamedItem("epub:type") != null){
						type = childNode.getAttributes().getNamedItem("epub:type").getNodeValue();
						parallel.type = type;
					}

					NodeList chNodeList  = childNode.getChildNodes();
					for( int j = 0 ; j < chNodeList.getLength() ; j++ ){
						Node ch_node = chNodeList.item(j);
						String chLocalName = getLocalName(ch_node.getNodeName());
						if( chLocalName.equalsIgnoreCase("text") ){
							if( ch_node.getAttributes().getNamedItem("id") != null){
								String idText = ch_node.getAttributes().getNamedItem("id").getNodeValue();
								parallel.text.id = idText;
							}							
							if( ch_node.getAttributes().getNamedItem("src") != null){
								String src = ch_node.getAttributes().getNamedItem("src").getNodeValue();
								parallel.text.source = src;
							}
						}
						if( chLocalName.equalsIgnoreCase("audio") ){							
							if( ch_node.getAttributes().getNamedItem("id") != null){
								String idText = ch_node.getAttributes().getNamedItem("id").getNodeValue();
								parallel.audio.clipId = idText;
							}							
							if( ch_node.getAttributes().getNamedItem("src") != null){
								String src = ch_node.getAttributes().getNamedItem("src").getNodeValue();
								parallel.audio.clipSource = src;
							}
							if( ch_node.getAttributes().getNamedItem("clipBegin") != null){
								String beginTime = ch_node.getAttributes().getNamedItem("clipBegin").getNodeValue();
								parallel.audio.beginTime = beginTime;
							}							
							if( ch_node.getAttributes().getNamedItem("clipEnd") != null){
								String endTime = ch_node.getAttributes().getNamedItem("clipEnd").getNodeValue();
								parallel.audio.endTime = endTime;
							}
						}						
					}
					// Called after clipBegin and clipEnd are read, so the millisecond values are
					// derived from the final strings.
					parallel.audio.updateMillis();
					seq.add( parallel );
				}
				if( childLocalName.equalsIgnoreCase("seq")){
					GroupNode child = makeSequence( childNode );
					seq.add( child );
				}
			}
			return seq;
		}
		catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Returns null when the path contains "null", which is how completeSpine's path looks for a
	 * missing overlay href. Only the first body element is walked; a document without a body
	 * passes a null node to makeSequence.
	 */
	public GroupNode parseMediaOverlay( ItemRef itemRef ) throws Exception{
		try{			
			String mediaOverlayPath = itemRef.mediaOverlayPath;
			if( mediaOverlayPath.contains("null")) return null;
			
			DocumentBuilderFactory      documentBuilderFactory     = DocumentBuilderFactory.newInstance();
			configureParser(documentBuilderFactory);
			DocumentBuilder             documentBuilder            = documentBuilderFactory.newDocumentBuilder();
			Document document                    = documentBuilder.parse( mediaOverlayPath );
			NodeList	nodeList   = document.getElementsByTagName( "body" );	
			Node parentNode = nodeList.item(0);
			GroupNode seq = makeSequence( parentNode );
			return seq;
		}
		catch( Exception ex){
			throw ex;
		}
	}

	/**
	 * Returns "" on a malformed URL or an I/O error, so callers cannot tell a failed fetch from an
	 * empty file. No connect timeout is set here.
	 */
	public String getStringFromURL(String url) {
		String str = "";
		URL u;

		try {
			u = new URL(url);

			URLConnection conn = u.openConnection();
			InputStream in = conn.getInputStream();
			str = readStream(in);

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return str;
	}
	
	/**
	 * Rejoins lines with "\n", so CRLF endings become LF and a trailing newline is always added.
	 * An I/O error mid-read returns the text read so far, and the stream is closed in every case.
	 */
	private static String readStream(InputStream is)
	throws UnsupportedEncodingException{

		BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		String line = null;
		StringBuilder sb = new StringBuilder();

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		return sb.toString();
	}

	/**
	 * Fetches every manifest item whose href contains ".css" and looks for a case-sensitive
	 * "direction: rtl" with any spacing. Any single match sets isRTL true, and nothing here sets
	 * it back to false, so it can override an ltr spine.
	 */
	public void checkRTLInCSS(){
		for (int r = 0; r < manifest.size(); r++) {
			Item item = manifest.get(r);

			if (item.href.contains(".css")) {
				String url = opfDir + "/"+ item.href;
				String str_css = getStringFromURL(url);
				String pattern = "direction\\s*:\\s*rtl";
				String result = "";

				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(str_css); 

				// Only the first match in each file is needed to decide.
				if (m.find()) {
					result = m.group(0);
				}							

				if (result == null) {
					break;
				}

				if(!result.isEmpty())
				{
					isRTL = true;
				}
			}
		}
	}
	

	/**
	 * Runs the full sequence: paths, then rights and encryption (whose failures are only printed),
	 * then container, display options, OPF and CSS direction. The table of contents and spine
	 * titles are then parsed on the JavaFX application thread, so isParsed becomes true and the
	 * method returns before navMap and titles are ready. Platform.runLater needs the JavaFX
	 * runtime to be started.
	 */
	public void parseXML(int portNumber) throws Exception {
		try{			
			display("parse #0");
			
			checkBasicPaths(portNumber);
			
			try{
				display("parse #1");
				this.parseRights();
				display("parse #2");
				this.parseEncryption();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
						
			display("parse #3");
			this.parseContainer();
			
			display("parse #4");

			this.loadDisplayOptions();

			display("parse #5");
			this.parseOpf();
			
			display("parse #6");			
			checkRTLInCSS();
			
			display("parse #7");	
			// The new thread only posts the work. The parsing itself runs later on the JavaFX
			// thread, in order with other queued UI work.
			new Thread(new Runnable() {
				@Override
				public void run() {
					  Platform.runLater(new Runnable() {
					    @Override
					    public void run() {
								  try {
									parseNCX();
									  // Titles are resolved only after parseNCX has filled navMap,
									  // since resolveSpineTitle searches it. If parseNCX throws,
									  // no spine titles are set.
									  for( int i = 0 ; i < spine.size(); i++){
										ItemRef itemRef = spine.get(i);
										itemRef.title   = resolveSpineTitle(i);
									  }					
								} catch (Exception e) {
									e.printStackTrace();
								}
					    }
					  });
					  
				    }
			}).start();
			
			display("parse #8");
			this.isParsed = true;
		}
		catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * Same as parseXML minus the CSS direction check and the table-of-contents step, so navMap
	 * stays empty and spine titles stay unset. Here encryption is parsed before rights.
	 */
	public void parseCoreXML(int portNumber) throws Exception {
		try{					
			checkBasicPaths( portNumber );
			try{
				this.parseEncryption();
				this.parseRights();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			this.parseContainer();
			this.loadDisplayOptions();
			this.parseOpf();
			
			this.isParsed = true;
			
		}
		catch(Exception ex){
			throw ex;
		}
	}
	
	
	public void log(String message){
		CueEntry.log(  "EPub", message );
	}	
	
	/**
	 * Keeps what follows the last slash: "a/b/c.xhtml" gives "c.xhtml". A string without a slash
	 * comes back whole; null or "" gives null.
	 */
	public String getFileNameFromURL( String url ){
		if( url == null ||url.isEmpty())
			return null;		
		String text = url.substring( url.lastIndexOf('/')+1, url.length() );
		return text;
	}

	/**
	 * Derives an SVG name from the spine file name. Example: fullPath ".../page_001.xhtml" gives
	 * "page_001.svg", and the first manifest item whose href or id contains that string is
	 * returned, prefixed with opfDir. The spine file name must contain a dot, or substring throws.
	 */
	public String getSVGPathByPageIndex( int pageIndex){
		if( pageIndex == -1 )
			return null;
		if( pageIndex >= spine.size() )
			return null;
		ItemRef itemRef = spine.get(pageIndex);
		String itemRefName = getFileNameFromURL( itemRef.fullPath );
		String baseName = itemRefName.substring( 0, itemRefName.lastIndexOf('.') );
		
		String targetIdref = baseName + ".svg";

		for( int i = 0 ; i < manifest.size() ; i++ ){
			Item item = manifest.get(i);
			
			if( item.href.contains( targetIdref) || item.identifier.contains(targetIdref) ){
				String url = opfDir + "/"+ item.href;
				return url;
			}
		}
		return null;
	}
	
	/**
	 * g becomes an SvgNode, text becomes an SvgText, and everything else, whitespace text nodes and
	 * comments included, becomes an SvgElement. A group's text holds the text of all its
	 * descendants.
	 */
	private SvgNode parseSvgGroup( Node nNode, SvgElement parent){
		SvgNode svgNode = new SvgNode( parent );
		svgNode.tag   = getLocalName( nNode.getNodeName());
		svgNode.id    = getAttributeValue( nNode, "id");
		String matrix = getAttributeValue( nNode, "transform");
		String classes= getAttributeValue( nNode, "class");
		svgNode.text  = nNode.getTextContent();		
		// Missing transform or class attributes arrive here as "", because getAttributeValue never
		// returns null.
		svgNode.setMatrix( matrix );
		svgNode.setClasses( classes );		

		NodeList	nodeList   = nNode.getChildNodes();
		for( int i = 0 ; i < nodeList.getLength(); i++ ){
			Node node  = nodeList.item(i);
			String localName = getLocalName(node.getNodeName());
			
			// Nested groups recurse with this node as parent, so the tree mirrors the SVG nesting
			// to any depth.
			if( localName.equalsIgnoreCase("g")){
				SvgNode eleGroup = parseSvgGroup( node, svgNode);
				svgNode.elements.add(eleGroup);
			}
			else if( localName.equalsIgnoreCase("text")){
				SvgText svgText  = parseSvgText( node, svgNode );
				svgNode.elements.add(svgText);
			}
			else{
				SvgElement svgElement = parseSvgElement( node, svgNode);
				svgNode.elements.add(svgElement);
			}
		}
		return svgNode;
	}

	/**
	 * Leaf conversion: children are not walked, but text still holds the text of all descendants
	 * through getTextContent.
	 */
	private SvgElement parseSvgElement( Node nNode, SvgElement parent){
		SvgElement svgElement = new SvgElement( parent );
		svgElement.tag        = getLocalName( nNode.getNodeName());
		svgElement.id         = getAttributeValue( nNode, "id");
		String matrix = getAttributeValue( nNode, "transform");
		String classes= getAttributeValue( nNode, "class");
		svgElement.text       = nNode.getTextContent();
		
		svgElement.setMatrix( matrix );
		svgElement.setClasses( classes );
		
		return svgElement;
	}

	/**
	 * x and y default to 0 when absent. Only tspan children become SvgLeaf entries, so text
	 * written directly inside the text element survives only in svgText.text.
	 */
	private SvgText parseSvgText( Node nNode, SvgElement parent){
		SvgText svgText = new SvgText( parent );
		
		svgText.tag     = getLocalName( nNode.getNodeName());
		svgText.id      = getAttributeValue( nNode, "id");
		svgText.text    = nNode.getTextContent();
		svgText.posX    = getAttributeDouble( nNode, "x");
		svgText.posY    = getAttributeDouble( nNode, "y");	
		svgText.fontName = getAttributeValue( nNode, "font-family");
		svgText.fontSize = getAttributeValue( nNode, "font-size");		
		
		String matrix = getAttributeValue( nNode, "transform");
		String classes= getAttributeValue( nNode, "class");
		svgText.setMatrix( matrix );
		svgText.setClasses( classes );

		for( int i = 0 ; i < nNode.getChildNodes().getLength(); i++ ){
			Node child  = nNode.getChildNodes().item(i);
			String chLocalName = getLocalName(child.getNodeName());
			if( chLocalName.equalsIgnoreCase("tspan")){
				SvgLeaf leaf = new SvgLeaf( svgText );
				leaf.tag  = chLocalName;
				leaf.id   = getAttributeValue( child, "id");
				leaf.text = child.getTextContent();
				leaf.posX = getAttributeDouble(child, "x");
				leaf.posY = getAttributeDouble(child, "y");					
				String ch_matrix = getAttributeValue( child, "transform");
				String ch_classes= getAttributeValue( child, "class");
				leaf.parent = svgText;
				leaf.setMatrix( ch_matrix);
				leaf.setClasses( ch_classes);								
				svgText.elements.add(leaf);
			}
		}		
		return svgText;
	}
	
	/**
	 * Returns "" for a null node, for nodes without attributes (text and comment nodes return null
	 * from getAttributes) and for a missing attribute.
	 */
	public String getAttributeValue( Node element, String name ){
		if( element == null ) return "";
		if( element.getAttributes() == null ) return "";
		if( element.getAttributes().getNamedItem(name) == null){
			return "";
		}
		String value = element.getAttributes().getNamedItem(name).getNodeValue();
		return value;
	}	
	
	/**
	 * Strips every "px" before parsing, so "595.28px" gives 595.28. Missing attributes give 0,
	 * while units such as "%" or "pt" make Double.parseDouble throw NumberFormatException.
	 */
	public double getAttributeDouble( Node element, String name ){
		if( element == null ) return 0;
		if( element.getAttributes() == null ) return 0;

		if( element.getAttributes().getNamedItem(name) == null){
			return 0;
		}
		String value = element.getAttributes().getNamedItem(name).getNodeValue();
		value = value.replace("px", "");
		
		return Double.parseDouble(value);
	}	
	
	// an SVG page is only used when its first 50 lines contain no DOCTYPE declaration
	private boolean isSvgPageUsable( int pageIndex ){
		BufferedReader in = null;
		try{
			String svgFilePath = getSVGPathByPageIndex( pageIndex);
			if( svgFilePath == null ){
				return false;
			}
			
			// The same URL is fetched again by makeSVGByPageIndex when this returns true.
			URL              url      = new URL( svgFilePath );
			URLConnection    urlConn  = url.openConnection();
			urlConn.setConnectTimeout(1000);
			
			in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line;
			int i = 0 ;
			String text = "";
			// readLine runs before the count is tested, so a 51st line may be read but is never
			// appended. Lines are joined without separators.
			while ( (line = in.readLine()) != null && i < 50 ) {
				text += line;
			   i = i + 1;
			}	
			in.close();
			// The check is case-sensitive, so only the upper-case "!DOCTYPE" marks a page as
			// unusable.
			if( !text.contains("!DOCTYPE")){
				return true;
			}
			
		}
		catch( Exception ex ){
			ex.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Returns null when the page has no SVG, when that SVG has a DOCTYPE, or when anything fails
	 * during fetch or parsing. Otherwise it fills an SVG with CSS styles, the root width and
	 * height, and one child per direct root child, dispatched like parseSvgGroup.
	 */
	public SVG makeSVGByPageIndex( int pageIndex ){
		try{
			if( !isSvgPageUsable((pageIndex))){
				return null;
			}
				
			String svgFilePath = getSVGPathByPageIndex( pageIndex);	
			
			URL              url      = new URL( svgFilePath );
			URLConnection    urlConn  = url.openConnection();
			urlConn.setConnectTimeout(1000);
			DocumentBuilderFactory      documentBuilderFactory     = DocumentBuilderFactory.newInstance();
			configureParser(documentBuilderFactory);
			DocumentBuilder             documentBuilder            = documentBuilderFactory.newDocumentBuilder();
			Document document                    = documentBuilder.parse(urlConn.getInputStream());		
	        SVG svg = new SVG();
	        
	        NodeList nodeList  = document.getElementsByTagName( "style" );        
	        String   styleText = "";
	        // styleText is overwritten on each pass, so only the last style element's text reaches
	        // the StyleSheet.
	        for( int i = 0 ; i < nodeList.getLength() ; i++ ){
	        	Node node  = nodeList.item(i);
	        	styleText = node.getTextContent();
	        }
	        // Swing's StyleSheet parses the CSS text. Each style name it then reports becomes one
	        // CssStyle entry in pageElements.
	        StyleSheet ss = new StyleSheet();
	        ss.addRule(styleText);

	        Enumeration styles = ss.getStyleNames();
	   	    while(styles.hasMoreElements()) {
	   	    	CssStyle cssStyle = new CssStyle();
	   	         String name = (String) styles.nextElement();
	   	         Style style = ss.getStyle(name);
	   	         style.getAttributeCount();
	   	         
	   	         cssStyle.name = name;
	   	         svg.pageElements.add(cssStyle);
	   	         
	   	         Enumeration attrs = style.getAttributeNames();
	   	         while( attrs.hasMoreElements()){
	   	        	    Object key2 = attrs.nextElement();
	   	       
	   	        	    // String keys and Swing's name and resolve attributes are read but not
	   	        	    // stored. Every other key goes into properties under its toString() name.
	   	        	    if( key2 instanceof String ) {
	   	             style.getAttribute(key2);
	   	          } else if(key2 == StyleConstants.NameAttribute) {
	   	        	 style.getAttribute(key2);
	   	          } else if(key2 == StyleConstants.ResolveAttribute) {
	   	             style.getAttribute(key2);
	   	          } else {
	   	             String attrName = key2.toString();
	   	             Object attrValue = style.getAttribute(key2);	
	   	            cssStyle.properties.put(attrName, attrValue.toString() );
	   	          }
	   	         }	   	         
	   	    } 	        
            
			Element nNode            = document.getDocumentElement();
			// width and height go through getAttributeDouble, so "600px" becomes 600.0 and a
			// missing attribute becomes 0.
			svg.offsetX              = getAttributeDouble(nNode,"width");
			svg.offsetY              = getAttributeDouble(nNode,"height");
			svg.text                 = nNode.getTextContent();
			
			
			// Direct children of the root are dispatched by local name: g to parseSvgGroup, text
			// to parseSvgText, and everything else, whitespace included, to parseSvgElement.
			NodeList	nodeList2   = nNode.getChildNodes();
			for( int i = 0 ; i < nodeList2.getLength(); i++ ){
				Node node  = nodeList2.item(i);
				String localName = getLocalName(node.getNodeName());
				
				if( localName.equalsIgnoreCase("g")){
					SvgNode eleGroup = parseSvgGroup( node, svg);
					svg.elements.add(eleGroup);
				}
				else if( localName.equalsIgnoreCase("text")){
					SvgText svgText  = parseSvgText( node, svg );
					svg.elements.add(svgText);
				}
				else{
					SvgElement svgElement = parseSvgElement( node, svg);
					svg.elements.add(svgElement);
				}
			}	
			return svg;
		}
		catch( Exception ex ){
			ex.printStackTrace();
			return null;
		}
	}

}
