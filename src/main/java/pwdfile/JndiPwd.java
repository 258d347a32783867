/*
 * Re-encrypts WebLogic JDBC data source passwords from an INI password file, run as a command-line
 * tool with three arguments. main loads the INI into the shared static ini, then walks each .xml
 * file in the JDBC directory. For each one, readJndiXmlFile pulls the data source name and user,
 * and getPwdFileDbPwd finds the matching INI section and decodes its password. The original file
 * is copied to the backup directory first; weblogicEncrypt then encrypts the password with the
 * current domain's service, and writeJndiXmlFile writes it into the password-encrypted element.
 */
package pwdfile;

import com.asiainfo.uap.util.des.EncryptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.ini4j.Ini;
import org.ini4j.Profile;

import weblogic.security.internal.SerializedSystemIni;
import weblogic.security.internal.encryption.ClearOrEncryptedService;
import weblogic.security.internal.encryption.EncryptionService;
import weblogic.version;

public class JndiPwd {
	private static String PWDFILE_NAME = "pwdFile.name";
	private static String JNDI_DIR = "appServer.jndi.dir";
	private static String JNDI_BAKDIR = "appServer.jndi.bakDir";

	private static String FILE_TYPE =  "xml";
	
	private static String DBUSER = "DBUSER";
	private static String DBPASSWD = "DBPASSWD";
	
	/**
	 * Prefix bound to the WebLogic namespace in each reader's XPath map, so the default: steps in
	 * the paths below match namespaced elements.
	 */
	private static String XPATH_NAMESPACE_FLAG = "default";
	private static String XPATH_WEBLOGIC_JNDI_NAMESPACE = "http://xmlns.oracle.com/weblogic/jdbc-data-source";
	private static String XPATH_JNDI_SEGMENT = "/default:jdbc-data-source/default:name";
	private static String XPATH_JNDI_DBPWD = "/default:jdbc-data-source/default:jdbc-driver-params/default:password-encrypted";
	/**
	 * selectSingleNode returns the first match, so the value of the first property under driver
	 * properties is taken as the database user.
	 */
	private static String XPATH_JNDI_DBUSER = "/default:jdbc-data-source/default:jdbc-driver-params/default:properties/default:property/default:value";
	/**
	 * Shared by main and passed into getPwdFileDbPwd; set only after the password file is known to
	 * exist.
	 */
	private static Ini ini = null;

	public static void main(String[] args) throws Exception {
		String pwdFileName = "";
		String jndiDir = "";
		String jndiBakDir = "";
		// 处理输入参数，获得相应参数值
		if (args.length != 3) {
			System.err.println("Usage: pwdfile.JndiPwd "
					+"\n\t参数1:密码文件 " 
					+"\n\t参数2:weblogic的jdbc配置文件目录 " 
					+"\n\t参数3:weblogic的jdbc配置文件bak目录 ");
			System.exit(1);
		}else{
			pwdFileName = args[0];
			jndiDir     = args[1];
			jndiBakDir  = args[2];
			System.out.println("----参数1:密码文件:"+pwdFileName);
			System.out.println("----参数2:weblogic的jdbc配置文件目录:"+jndiDir);
			System.out.println("----参数3:weblogic的jdbc配置文件bak目录:"+jndiBakDir);
		}
		//判断密码文件是否存在
		File pwdFile = new File(pwdFileName);
		if(!pwdFile.exists()){
			System.out.println("----密码文件不存在:"+pwdFileName);
			return;
		}
		//读取ini格式的密码文件
		ini = new Ini(new File(pwdFileName));		

		
		// iterateFiles matches by suffix, so every file visited has ".xml" in its name, and the
		// indexOf(".") used for the backup name never returns -1.
		String[] extensions = new String[]{FILE_TYPE};
		//判断jdbc配置文件目录是否存在
		File dirFile = new File(jndiDir);
		if(!dirFile.exists()){
			System.out.println("----jdbc目录不存在:"+jndiDir);
			return;
		}
		if(!dirFile.isDirectory()){
			System.out.println("----jdbc目录不存在:"+jndiDir);
			return;
		}
		//判断weblogic配置备份目录是否存在，不存在则创建
		File dirBakFile = new File(jndiBakDir);
		// mkdir creates only the last path level, so the backup directory's parent must already
		// exist.
		if(!dirBakFile.exists()){
			System.out.println("----jdbc备份目录不存在，创建备份目录:"+jndiBakDir);
			mkdir(jndiBakDir);
		}
		//读取密码文件明文密码，加密后写入weblogic的jdbc配置文件
		Iterator<File> iterate = FileUtils.iterateFiles(dirFile, extensions, false);
		while(iterate.hasNext()){
			//1.获取jndi文件内容
			File jndiFile = iterate.next();
			JdbcConfig jdbcConfig = readJndiXmlFile(jndiFile);
			System.out.println("read jndi xml file:[" + jndiFile.getName() + "],jndi name:[" 
					+ jdbcConfig.getSegment() + "], dbUser:[" + jdbcConfig.getDbUser()
					+ "],dbPwd=[" + "******" + "]");
			
			//2.通过jndi数据源的jdbc数据库用户，在密码文件查找对应的数据库用户密码并解密
			String segment = jdbcConfig.getSegment();
			String dbUser = jdbcConfig.getDbUser();
			// Throws IllegalStateException when the INI has no section named after the data
			// source, which ends the whole run. Files later in the iteration are then left
			// unprocessed.
			String pwdFileDbPwd = getPwdFileDbPwd(ini,segment, dbUser);
			// An empty result means the section exists but its decoded user differs from the XML
			// user; the file is then left untouched and only a notice is printed.
			if(pwdFileDbPwd!=null&&!pwdFileDbPwd.equals("")){
				//3.备份jndi数据源文件，文件名+日期串+时间戳
				SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
				Date now = new Date();
				String curDateStr = myFmt.format(now);
				// The base name is cut at the first dot, so "my.ds-jdbc.xml" gives "my". The
				// backup becomes my-<yyyy-MM-dd>-<epoch millis>.xml, and the millisecond stamp
				// keeps repeated runs on the same day from overwriting one another.
				String fileName = jndiFile.getName().substring(0,jndiFile.getName().indexOf("."));
				String desFileName = jndiBakDir+"/"+fileName+"-"+curDateStr+"-"+new Date().getTime()+"."+FILE_TYPE;
				File bakJndiFile = new File(desFileName);
				// The copy is made before the file is rewritten, so the original contents remain
				// if encryption or writing fails.
				FileUtils.copyFile(jndiFile, bakJndiFile);
				//4.根据weblogic加密算法进行加密
				String weblogicPwd = weblogicEncrypt(pwdFileDbPwd);
				//5.把加密后的密码写至jndi数据源文件
				String srcFileName = jndiDir+"/"+jndiFile.getName();
				writeJndiXmlFile(srcFileName,weblogicPwd);
			}else{
				System.out.println("----【注意:】循环密码文件不存在与jdbc文件对应的数据库用户:"+dbUser);
			}
		}		
	}	
	
	/**
	 * 从加密的密码文件中获取数据库密码
	 * 按jndi name查找密码文件中的段，段中DBUSER与jndi数据库用户一致时返回解密后的DBPASSWD
	 * @param ini
	 * @param segment
	 * @param jndiDbUser
	 * @return
	 */
	private static String getPwdFileDbPwd(Ini ini,String segment,String jndiDbUser){
		
		//查看该段名是否存在，存在的话，在里面找到对应的用户名和密码
		String pwdFileDbPwd = "";
		
		//判断段名是否存在
		Profile.Section section = ini.get(segment);
		if(section!=null){
			// Both INI values are stored encoded and are decoded by
			// EncryptInterface.desUnEncryptData before use.
			String encodeDbUser = ini.get(segment, DBUSER);
			String encodeDbPwd = ini.get(segment, DBPASSWD);
			System.out.println("--passwordconfig file:segment="+segment+",encodeDbUser="+encodeDbUser+",encodeDbPwd="+"******");

			String dbUser = EncryptInterface.desUnEncryptData(encodeDbUser);
			String dbPwd = EncryptInterface.desUnEncryptData(encodeDbPwd);
			// The comparison ignores case, so a user SCOTT in the XML matches scott in the INI.
			if(jndiDbUser.toUpperCase().equals(dbUser.toUpperCase())){
				pwdFileDbPwd = dbPwd;
			}
		}else{
			throw new IllegalStateException("-----根据jndi name["+segment+"]，在密码文件中没有找到与之对应的段名，请修正！---");
		}
		return pwdFileDbPwd;
	}
	
	/**
	 * 单层次目录创建函数
	 * 
	 * @param dir
	 */
	private static void mkdir(String dir) { // 新建目录
		File dirPath = new File(dir);
		if (!dirPath.exists()) {
			// The boolean result is ignored, so a failed creation is only noticed later, when the
			// backup copy fails.
			dirPath.mkdir();
		}
	}
	
	private static void writeJndiXmlFile(String jndiFileName,String jndiDbPwd) throws Exception{
		InputStream in = null;
		XMLWriter writer = null;
		try{
	        Map<String, String> xmlMap = new HashMap<String, String>();  	        
	        xmlMap.put(XPATH_NAMESPACE_FLAG,XPATH_WEBLOGIC_JNDI_NAMESPACE);
	        SAXReader reader =new SAXReader(); 
	        // These two features stop the parser from loading external general and parameter
	        // entities while it reads the data source file.
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        reader.getDocumentFactory().setXPathNamespaceURIs(xmlMap); 
	        in = new FileInputStream(new File(jndiFileName));
	        Document doc = reader.read(in);
	        // Only the first password-encrypted node is replaced; all other content is written
	        // back as parsed.
	        Node dbPwdElt = doc.selectSingleNode(XPATH_JNDI_DBPWD); 
	        dbPwdElt.setText(jndiDbPwd);
	        OutputFormat format = OutputFormat.createPrettyPrint();
	        format.setEncoding("UTF-8");
	        // Overwrites the source file in place with a pretty-printed UTF-8 rendering of the
	        // whole document.
	        writer = new XMLWriter(new FileOutputStream(jndiFileName),format);
	        writer.write(doc);
	        writer.flush();
		}finally{
			if(in!=null){
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(writer!=null){
				try {
					writer.close();
					writer = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * 读取jndi配置文件
	 * @param jndiFile
	 * @return
	 * @throws Exception
	 */
	private static JdbcConfig readJndiXmlFile(File jndiFile) throws Exception{
		
		InputStream in = null;
		try{		
	        Map<String, String> xmlMap = new HashMap<String, String>();  	        
	        xmlMap.put(XPATH_NAMESPACE_FLAG,XPATH_WEBLOGIC_JNDI_NAMESPACE);  
	        SAXReader reader =new SAXReader(); 
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        reader.getDocumentFactory().setXPathNamespaceURIs(xmlMap); 
	        in = new FileInputStream(jndiFile);
	        Document doc = reader.read(in);
	        Node segmentElt = doc.selectSingleNode(XPATH_JNDI_SEGMENT); 
	        Node dbPwdElt = doc.selectSingleNode(XPATH_JNDI_DBPWD); 
	        Node dbUserElt = doc.selectSingleNode(XPATH_JNDI_DBUSER); 
	        
	        
	        // getText is called on each node without a null check, so a file lacking the name,
	        // password or property value element ends the run with an exception.
	        String segment = segmentElt.getText();
	        String dbPwd = dbPwdElt.getText();     
	        String dbUser = dbUserElt.getText();   
	        // JdbcConfig is a non-static inner class, so the static method needs an outer JndiPwd
	        // instance to create one.
	        JndiPwd jndiPwd = new JndiPwd();
	        JdbcConfig jdbcConfig =  jndiPwd.new JdbcConfig();
	        jdbcConfig.setSegment(segment);
	        jdbcConfig.setDbUser(dbUser);
	        jdbcConfig.setDbPwd(dbPwd);
			return jdbcConfig;	        
		}finally{
			if(in!=null){
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * 读取资源文件，将文件中参数压入map中
	 * 
	 * @param resourceFileName
	 * @return
	 */
	private static HashMap getMap(String resourceFileName) {
		// Values are trimmed before being stored, so "a = x " yields "x".
		ResourceBundle bundle = ResourceBundle.getBundle(resourceFileName);
		Enumeration keys = bundle.getKeys();
		HashMap map = new HashMap();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = bundle.getString(key);
			value = (value == null ? "" : value.trim()); // 存储
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Plain holder for the three values read from one data source file.
	 */
	class JdbcConfig{
		String dbUser;
		String dbPwd;
		String segment;
		/**
		 * @return the dbUser
		 */
		public String getDbUser() {
			return dbUser;
		}
		/**
		 * @param dbUser the dbUser to set
		 */
		public void setDbUser(String dbUser) {
			this.dbUser = dbUser;
		}
		/**
		 * @return the dbPwd
		 */
		public String getDbPwd() {
			return dbPwd;
		}
		/**
		 * @param dbPwd the dbPwd to set
		 */
		public void setDbPwd(String dbPwd) {
			this.dbPwd = dbPwd;
		}
		/**
		 * @return the segment
		 */
		public String getSegment() {
			return segment;
		}
		/**
		 * @param segment the segment to set
		 */
		public void setSegment(String segment) {
			this.segment = segment;
		}
		
	}

	
	//================weblogic 加密==========================
	
	static EncryptionService encryptionService = null;
	static ClearOrEncryptedService clearOrEncryptedService = null;

	/**
	 * <p>Encrypt the plaintext with the encryption service of the current weblogic domain.</p>
	 *
	 * @param plainText String - The String that you will encrypt
	 */

	public static String weblogicEncrypt(String plainText) {
		String pwd = "";
		System.out.println("-------weblogic versions:["+version.getVersions()+"]");
		// Obtains the encryption service from the WebLogic domain's serialized system settings;
		// the result depends on the directory the tool runs in or on -Dweblogic.RootDirectory.
		encryptionService = SerializedSystemIni.getExistingEncryptionService();

		if (encryptionService == null) {
			System.err.println("Unable to initialize encryption service, verify you are in the domain directory or have specified the correct value for -Dweblogic.RootDirectory");
		}
		// Both static fields are replaced on every call, so each password encryption loads the
		// domain service again.
		clearOrEncryptedService = new ClearOrEncryptedService(encryptionService);

		if (plainText != null) {
			// A null input skips encryption and returns the empty string; otherwise the result is
			// the WebLogic encrypted form that is written into password-encrypted.
			pwd = clearOrEncryptedService.encrypt(plainText);
		}
		return pwd;
		
	}

	
}
