/*
 * Gathers licence helpers for the plugin and for the host Jira instance. Plugin licence state
 * comes from the LicenseManager2 held by ServiceRegistry, while Jira licence details come from
 * Jira's licence components, with an adapter built when the extras LicenseManager is unavailable.
 * The RSA helpers use a BouncyCastle provider and process content block by block;
 * buildSignedLicenseJson keeps one lazily generated key pair in a static field. refreshIssueUsage
 * first trims or clears the saved day list and then recomputes free slots from the resulting
 * count, so applyUsageLimit has to run before adjustIssueCount.
 */
package com.obvelin.jira.core;

import com.atlassian.extras.api.Contact;
import com.atlassian.extras.api.LicenseEdition;
import com.atlassian.extras.api.LicenseManager;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Organisation;
import com.atlassian.extras.api.Partner;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.obvelin.jira.PluginProperties;
import com.obvelin.jira.license.License;
import com.obvelin.jira.license.LicenseManager2;
import com.obvelin.jira.model.TimedSlots;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.crypto.Cipher;

import net.sf.json.JSONObject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LicenseUtil {
	/**
	 * Parsed once, at class load, from the "last.updated" plugin property in yyyy/MM/dd form. A
	 * missing or unparsable value throws during static initialisation, so the class cannot be used
	 * at all.
	 */
	public static final Date LAST_UPDATED = readLastUpdatedDate();

    public static final String KEY_ALGORITHM = "RSA";
    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";
    public static final String CHARSET_NAME = "UTF-8";
    public static final String LINE_SEPARATOR = "\r\n";

    /**
     * Created on the first buildSignedLicenseJson call and reused afterwards; being public and
     * static, other code can replace it.
     */
    public static KeyPair keyPair;


    /**
     * Reads the version of the enabled plugin registered under PluginConstants.PLUGIN_KEY.
     */
    public static String getPluginVersion(){
    	return JiraHelper2.getEnabledPlugin(PluginConstants.PLUGIN_KEY).getPluginInformation().getVersion();
    }

	
	private static Date readLastUpdatedDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		try {
			String strDate = PluginProperties.getProperty("last.updated");
			if(strDate==null){
				throw new RuntimeException("*** system error.");
			}
			return formatter.parse(strDate);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Expects keyBytes as an X.509-encoded RSA public key and bytes as block-wise ciphertext made
	 * with the matching private key; the plaintext is decoded as UTF-8.
	 */
	public static String decryptLicense(byte[] bytes, byte[] keyBytes) throws Exception {
		PublicKey publicKey = toPublicKey(keyBytes);
		byte[] licenseBytes = decryptRsa(publicKey, bytes);
		return new String(licenseBytes, CHARSET_NAME);
	}

    public static PublicKey toPublicKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
	    // 转换公钥材料
	    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
	    // 实例化密钥工厂
	    KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
	    // 生成公钥
	    PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
	    return publicKey;
    }

	public static boolean isLicenseExpired() {
		return getJiraLicense().isExpired();
	}

	private static JiraLicenseService getLicenseService() {
		JiraLicenseService jiraLicenseService = ComponentAccessor.getComponentOfType(JiraLicenseService.class);
		return jiraLicenseService;
	}

	/**
	 * Prefers the extras LicenseManager, decoding Jira's current licence string and taking its
	 * Jira product licence. When that component is absent but JiraLicenseManager exists, it
	 * returns an adapter that forwards user limits, expiry, evaluation, support number, server id,
	 * organisation, description and type to the live licence, and returns null, false, zero or an
	 * empty string for the other fields.
	 */
	private static JiraLicense getJiraLicense() {
		JiraLicenseService jiraLicenseService = getLicenseService();
		LicenseManager licenseManager = ComponentAccessor.getComponentOfType(LicenseManager.class);
		if(licenseManager ==null){
			JiraLicenseManager jiraLicenseManager = (JiraLicenseManager) ComponentAccessor.getComponentOfType(JiraLicenseManager.class);
			if(jiraLicenseManager !=null){
			    // Each forwarding method calls getLicense again, so every answer reflects the
			    // licence at the time of the call.
			    return new JiraLicense(){
					public LicenseEdition getLicenseEdition() {
						return null;
					}
					public boolean isUnlimitedNumberOfUsers() {
						return jiraLicenseManager.getLicense().isUnlimitedNumberOfUsers();
					}
					public boolean isMaintenanceExpired() {
						return false;
					}
					public boolean isExpired() {
						return jiraLicenseManager.getLicense().isExpired();
					}
					public boolean isEvaluation() {
						return jiraLicenseManager.getLicense().isEvaluation();
					}
					public String getSupportEntitlementNumber() {
						return jiraLicenseManager.getLicense().getSupportEntitlementNumber();
					}
					public String getServerId() {
						return jiraLicenseManager.getServerId();
					}
					public Date getPurchaseDate() {
						return null;
					}
					public String getProperty(String key) {
						return "";
					}
					public Product getProduct() {
						return Product.JIRA;
					}
					public Partner getPartner() {
						return null;
					}
					public Organisation getOrganisation() {
						return new Organisation() {
							public String getName() {
								return jiraLicenseManager.getLicense().getOrganisation();
							}
						};
					}
					public int getNumberOfDaysBeforeMaintenanceExpiry() {
						return 0;
					}
					public int getNumberOfDaysBeforeExpiry() {
						return 0;
					}
					public int getMaximumNumberOfUsers() {
						return jiraLicenseManager.getLicense().getMaximumNumberOfUsers();
					}
					public Date getMaintenanceExpiryDate() {
						return null;
					}
					public int getLicenseVersion() {
						return 0;
					}
					// The first matching check wins in this order; a licence matching none of them
					// reports ACADEMIC.
					public LicenseType getLicenseType() {
						if(jiraLicenseManager.getLicense().isStarter()){
							return LicenseType.STARTER;
						}
						if(jiraLicenseManager.getLicense().isCommercial()){
							return LicenseType.COMMERCIAL;
						}
						if(jiraLicenseManager.getLicense().isCommunity()){
							return LicenseType.COMMUNITY;
						}
						if(jiraLicenseManager.getLicense().isDeveloper()){
							return LicenseType.DEVELOPER;
						}
						if(jiraLicenseManager.getLicense().isDemonstration()){
							return LicenseType.DEMONSTRATION;
						}
						if(jiraLicenseManager.getLicense().isNonProfit()){
							return LicenseType.NON_PROFIT;
						}
						if(jiraLicenseManager.getLicense().isOpenSource()){
							return LicenseType.OPEN_SOURCE;
						}
						if(jiraLicenseManager.getLicense().isPersonalLicense()){
							return LicenseType.PERSONAL;
						}
						return LicenseType.ACADEMIC;
					}
					public Date getExpiryDate() {
						return null;
					}
					public String getDescription() {
						return jiraLicenseManager.getLicense().getDescription();
					}
					public Date getCreationDate() {
						return null;
					}
					public Collection<Contact> getContacts() {
						return null;
					}
			    };
			}
		}
		return (JiraLicense) licenseManager.getLicense(jiraLicenseService.getLicense().getLicenseString())
				.getProductLicense(Product.JIRA);
	}


	/**
	 * Evaluation licences report "Evaluation" whatever their type; otherwise the enum constant
	 * name is returned, for example COMMERCIAL.
	 */
	@SuppressWarnings("deprecation")
	public static String getLicenseTypeName() {
		JiraLicense jiraLicense = getJiraLicense();
		LicenseType type = jiraLicense.getLicenseType();
		
		if(jiraLicense.isEvaluation()){
			return "Evaluation";
		}else{
			return type.name();
		}
	}

	public static boolean isStarterLicense() {
		JiraLicense jiraLicense = getJiraLicense();

		LicenseType type = jiraLicense.getLicenseType();
		return type.equals(LicenseType.STARTER);
	}

	/**
	 * Server id and organisation come straight from JiraLicenseService, not through
	 * getJiraLicense.
	 */
	public static String getServerId2() {
		return getLicenseService().getServerId();
	}

	public static String getOrganisation2() {
		return getLicenseService().getLicense().getOrganisation();
	}

	/**
	 * RSA加密
	 */
	public static byte[] encryptRsa(Key key, byte[] content) throws Exception {
		// Encrypts content in chunks of the cipher's block size, one doFinal per chunk, writing
		// each result at the next outputSize offset. Suppose blockSize is 50 and outputSize is 64:
		// 120 bytes make chunks of 50, 50 and 20 at offsets 0, 64 and 128, giving 192 bytes. Any
		// failure is rethrown as a plain Exception carrying only the message.
		try {
			Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, new BouncyCastleProvider());
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// 获得加密块大小
			int blockSize = cipher.getBlockSize();
			int outputSize = cipher.getOutputSize(blockSize);// 获得加密块加密后块大小

			// Chunk count rounded up, times outputSize: with blockSize 50, 100 bytes make exactly
			// 2 chunks and 101 bytes make 3.
			byte[] finalBytes = new byte[content.length%blockSize!=0?(content.length/blockSize+1)*outputSize:content.length/blockSize*outputSize];
			for (int i = 0; (content.length - i * blockSize) > 0; i++) {
				if ((content.length - i * blockSize) > blockSize) {
					cipher.doFinal(content, i * blockSize, blockSize, finalBytes, i * outputSize);
				} else {
					cipher.doFinal(content, i * blockSize, content.length - i * blockSize, finalBytes, i * outputSize);
				}
			}
			return finalBytes;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * RSA解密
	 */
	private static byte[] decryptRsa(Key key, byte[] content) throws Exception {
		// Each doFinal reads a full blockSize from its offset, so content length must be a whole
		// multiple of blockSize; otherwise the last call throws, and the error is rethrown as a
		// plain Exception.
		try {
			Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, new BouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, key);
			int blockSize = cipher.getBlockSize();// 获得加密块大小
			ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
			for (int i = 0; (content.length - i * blockSize) > 0; i++) {
				bout.write(cipher.doFinal(content, i * blockSize, blockSize));
			}
			return bout.toByteArray();// 如名，解密后的结果。
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 随机生成密钥
	 *
	 */
	private static KeyPair generateKeyPair(int keyLength) throws Exception {
		try {
			// keyLength is in bits, and a fresh SecureRandom seeds the generator.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM, new BouncyCastleProvider());
			kpg.initialize(keyLength, new SecureRandom());                 // 利用上面的随机数据源初始化这个KeyPairGenerator对象
			KeyPair keyPair = kpg.generateKeyPair();                 //获取keyPair的主 private key 和 公 public key
			return keyPair;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Reverses content, encrypts its bytes with the private key, and returns JSON holding the
	 * public exponent under "x" and the modulus under "z", both in lowercase hex, plus the hex
	 * ciphertext under "c". For example, "abc" is encrypted as "cba". getBytes uses the platform
	 * default charset, not CHARSET_NAME. Any failure returns "{}".
	 */
	public static String buildSignedLicenseJson (String content){
		try {
			if(keyPair==null){
				//可以提高效率
				keyPair = generateKeyPair(512);
			}
			String encryptContent=(new StringBuilder(content)).reverse().toString();
			String x = StringUtil.toHexString(encryptRsa(keyPair.getPrivate(), encryptContent.getBytes()));
			
			RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();
			
			JSONObject json=new JSONObject();
			json.put("x", pubKey.getPublicExponent().toString(16));
			json.put("z", pubKey.getModulus().toString(16));
			json.put("c", x);
			
			return json.toString();
		} catch (Exception e) {
			return "{}";
		}
	}
	
	public static void refreshIssueUsage(License currentLicense){
		TimeTrackingSettings timeTrackingSettings = ServiceRegistry.getInstance().getConfig();
		applyUsageLimit(currentLicense, timeTrackingSettings);
		adjustIssueCount(currentLicense, timeTrackingSettings);
	}
	private static void applyUsageLimit(License currentLicense,
			TimeTrackingSettings timeTrackingSettings) {
		// Unlimited licences are left alone, and evaluation licences leave the list unchanged. For
		// other licences the saved day list is trimmed to getMaxUsers. Non-floating licences that
		// are not expired for this build have the list cleared first. A null licence clears the
		// list.
		if(currentLicense!=null){
			
			if(currentLicense.isUnlimitedUsers()){
				return;
			}
	
			if(currentLicense.isNotEvaluation()){
				
				if(currentLicense.isFloatingLicense()){
					timeTrackingSettings.trimDays(currentLicense.getMaxUsers());
				}else if(!isExpiredFor(currentLicense)){
					timeTrackingSettings.setSavedDays("");
				}
				
				timeTrackingSettings.trimDays(currentLicense.getMaxUsers());
			}
	
		}else{//unregistered
			timeTrackingSettings.setSavedDays("");
		}
		
	}
	
	public static void adjustIssueCount(License currentLicense,
			TimeTrackingSettings timeTrackingSettings){
		// The resource model is always reset first. Only a limited floating licence then gets free
		// slots, equal to maxUsers minus countDays when that is positive: 10 users and 7 saved
		// days give 3 slots, while 7 and 10 leave only the reset.
		TimedSlots resourceModel = ServiceRegistry.getInstance().getResourceModel();
		resourceModel.reset();
		
		if(currentLicense!=null&&currentLicense.isFloatingLicense()){
			if(currentLicense.isUnlimitedUsers()){
				return;
			}
			int maxUsers = currentLicense.getMaxUsers();
			int countDays = timeTrackingSettings.countDays();
			if(maxUsers>countDays){
				resourceModel.setFreeSlots(maxUsers-countDays);
			}
		}
	}
	
	/**
	 * Counts users as the pieces of userKeys split on a comma plus space, so "a, b, c" with
	 * maxUsers 5 leaves 2 free slots. Unlike adjustIssueCount, the model is reset only for a
	 * limited floating licence and is otherwise left as it was.
	 */
	public static void consumeIssueKeys(String userKeys){
		if(userKeys==null){
			return;
		}
		
		ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();
		TimedSlots resourceModel = serviceRegistry.getResourceModel();
		LicenseManager2 licenseManager = serviceRegistry.getHelper();
		License currentLicense = licenseManager.getLicense();
		
		if(currentLicense!=null&&currentLicense.isFloatingLicense()){
			if(currentLicense.isUnlimitedUsers()){
				return;
			}
			int maxUsers = currentLicense.getMaxUsers();
			int leftSlots = maxUsers-(userKeys.split(", ").length);
			resourceModel.reset();
			if(leftSlots>0){
				resourceModel.setFreeSlots(leftSlots);
			}
		}
	}
	
	public static License getCurrentLicense() {
		ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();
		LicenseManager2 licenseManager=serviceRegistry.getHelper();
		return licenseManager.getLicense();
	}

	/**
	 * A licence that allows upgrades is never expired. Otherwise it counts as expired when
	 * LAST_UPDATED falls after the maintenance expiry date; a build dated one day past that date
	 * is expired. A null licence or a missing expiry date yields false.
	 */
	public static boolean isExpiredFor(License currentLicense) {
		boolean isExpired=false;
		
		if(currentLicense!=null){
			if(currentLicense.isUpgradeAllowed()){
				return false;
			}
			Date pluginDate = LicenseUtil.LAST_UPDATED;
			Date maintenanceExpiry = currentLicense.getMaintenanceExpiryDate();
			if(maintenanceExpiry!=null){
				isExpired=pluginDate.after(maintenanceExpiry);
			}
		}
		return isExpired;
	}

	/**
	 * Checks in order: no licence denies, upgrade-allowed grants, evaluation defers to
	 * isUserAllowed, and unlimited grants. Past those, the user must be in the configured day
	 * list, and for non-floating licences isUserAllowed serves as a fallback.
	 */
	public static boolean isIssueAllowed(String userKeys,
			License currentLicense) {
		if(currentLicense==null){
			return false;
		}
		
		if(currentLicense.isUpgradeAllowed()){
			return true;
		}
		
		if(currentLicense.isEvaluation()){
			return currentLicense.isUserAllowed(userKeys);
		}
		
		if(currentLicense.isUnlimitedUsers()){
			return true;
		}
		
		TimeTrackingSettings timeTrackingSettings = ServiceRegistry.getInstance().getConfig();
		boolean isDayListed = timeTrackingSettings.isDayListed(userKeys);
		if(!isDayListed&&!currentLicense.isFloatingLicense()){
			isDayListed = currentLicense.isUserAllowed(userKeys);
		}
		
		return isDayListed;
	}

	public static boolean isAllowedForCurrent(License currentLicense) {
		return isIssueAllowed(JiraHelper2.getCurrentUserKey(), currentLicense);
	}

	/**
	 * A null licence and an expired one are treated alike.
	 */
	public static boolean hasNoLicense(LicenseManager2 licenseManager) {
		License license = licenseManager.getLicense();
		if (license == null) {
			return true;
		}
		return license.isExpired();
	}

	public static boolean isUnlicensed() {
		License currentLicense = LicenseUtil.getCurrentLicense();
		// no license, or an evaluation without remaining days
		return  currentLicense==null||
			currentLicense.isEvaluation()&&currentLicense.getDaysRemaining()==0;
	}

	/**
	 * True when unlicensed, when isValidNow returns true, or when there is no current user holder.
	 * An unlicensed result short-circuits first, so a null licence never reaches isValidNow.
	 */
	public static boolean isRestricted() {
		License currentLicense = LicenseUtil.getCurrentLicense();
		return isUnlicensed() || currentLicense.isValidNow()
				|| JiraHelper2.getCurrentUserHolder() == null;
	}

	/**
	 * Builds single-quoted, JSON-like text with two objects: the plugin licence's server id, type
	 * and expiry values, then Jira's server id, type name and an unquoted boolean saying whether
	 * both server ids match. Returns "" when no plugin licence exists.
	 */
	public static String buildLicenseReport() {
		License pluginLicense = getCurrentLicense();
		if (pluginLicense == null) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("{'GANTT-CHART License':{");
		builder.append("'Server Id':'" + pluginLicense.getServerId() + "'");
		builder.append(",'Type':'" + pluginLicense.getLicenseType() + "'");
		builder.append(",'Expiration':'" + pluginLicense.getExpiryDateText() + "'");
		builder.append(",'Maintenance Expiration':'" + pluginLicense.getMaintenanceExpiry() + "'");
		builder.append("},");

		builder.append("'JIRA License':{");
		builder.append("'Server Id':'" + LicenseUtil.getServerId2() + "'");
		builder.append(",'Type':'" + LicenseUtil.getLicenseTypeName() + "'");
		builder.append(",'Server ID test':" + LicenseUtil.getServerId2().equals(pluginLicense.getServerId()));
		builder.append("}");
		
		builder.append("}");
		return builder.toString();
	}

}
