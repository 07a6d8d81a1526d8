/*
 * Backs the license management page. doSuccess loads the cached license into a field before
 * applying BaseAction's admin check. The license getters see data only after that, and each falls
 * back to "", false or a default when there is no license. getRequestData gathers server, contact,
 * locale and license facts into a key=value string and passes its UTF-8 bytes to LicenseEncoder.
 * Other getters list licensed and tracked users, decode the result parameter, load the bundled
 * EULA and test whether a remote server answers.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.user.UserContext;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.LicenseEncoder;
import com.obvelin.jira.greenhopper.PluginInfo;
import com.obvelin.jira.license.LicenseInfo;
import com.obvelin.jira.model.RateLimitedRegistry;
import com.obvelin.jira.plugins.PluginContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Locale;

public class LicenseManagementAction extends BaseAction
{
   private static final long serialVersionUID = 1L;
   private LicenseInfo license;

   public boolean isActivated()
   {
      return getSettings().isActivated();
   }

   private String getServerIdParam()
   {
      return PluginInfo.getServerId();
   }

   private String getContactNameParam()
   {
      return BundleWrapper.escape(BundleWrapper.normalize(JiraHelper2.getContactName()));
   }

   private String getContactEmailParam()
   {
      return BundleWrapper.escape(BundleWrapper.normalize(JiraHelper2.getCurrentUser().getEmailOr("")));
   }

   private String getOrganizationParam()
   {
      // Single quotes in the organization name become double quotes before it is normalized and
      // escaped.
      return BundleWrapper.escape(BundleWrapper.normalize(PluginInfo.getOrganization().replace('\'', '"')));
   }

   public String jiraLicenseType()
   {
      return PluginInfo.getJiraLicenseType();
   }

   private String getCountryParam()
   {
      // The country is named in US English, for example "Germany" for a German locale, whatever
      // the user's language.
      return BundleWrapper.escape(JiraHelper2.getLocale().getDisplayCountry(Locale.US));
   }

   public boolean isAtlassianLicense()
   {
      return license != null && license.isAtlassian();
   }

   @Override
   public String doSuccess()
   {
      // Must run before any license getter; on other action paths the field stays null.
      license = getCachedState().getLicense();
      return super.doSuccess();
   }

   public String getOrganisation()
   {
      return trimNull(license != null ? license.getOrganisation() : null);
   }

   public String getPurchaseDate()
   {
      return trimNull(license != null ? license.getPurchaseDate() : null);
   }

   public String getProvider()
   {
      return license != null ? (license.isAtlassian() ? "Atlassian" : "Acme") : "";
   }

   public String getLicenseExpiryDate()
   {
      return trimNull(license != null ? license.getLicenseExpiryDate() : null);
   }

   public String getMaintenanceExpiryDate()
   {
      if (license == null)
         return "";
      return license.getMaintenanceExpiryDate();
   }

   public String getServerID()
   {
      return trimNull(license != null ? license.getServerId() : null);
   }

   public int getNumberOfUsers()
   {
      // With no license loaded, one user is assumed.
      return license != null ? license.getNumberOfUsers() : 1;
   }

   /**
    * Emits "name,;" for each known user and "name,Not Exist;" for each unknown one, skipping empty
    * names; users {"ann","bob"} with only ann known give "ann,;bob,Not Exist;".
    */
   public String getUserList()
   {
      String list = "";
      if (license != null)
      {
         String[] users = license.getUsers();
         if (users != null && users.length > 0)
         {
            for (String user : users)
            {
               if (user.length() > 0)
               {
                  if (JiraHelper2.userExists(user))
                     list += user + ",";
                  else
                     list += user + ",Not Exist";
                  list += ";";
               }
            }
         }
      }
      return list;
   }

   public String getCurrentUserList()
   {
      StringBuilder result = new StringBuilder();
      RateLimitedRegistry taskStore = PluginContext.getInstance().getTaskStore();
      // Expired entries are evicted first, so only live tracked users are listed, each as "Display
      // (name)", joined by commas.
      taskStore.evictExpired();
      for (UserContext user : taskStore.getTrackedEntries())
      {
         if (result.length() > 0)
            result.append(",");
         result.append(user.getDisplayName() + " (" + user.getName() + ")");
      }
      return result.toString();
   }

   public boolean isEnableUserList()
   {
      if (license != null)
         return license.isUserListEnabled();
      return false;
   }

   public String getResult()
   {
      // A missing parameter becomes "" before decoding.
      String result = trimNull(request.getParameter("result"));
      try
      {
         // Decoding comes before HTML encoding, so percent-encoded markup such as %3C is encoded
         // too. A malformed escape such as "%G1" makes decode throw IllegalArgumentException, and
         // the raw value is encoded instead.
         return encodeHtml(URLDecoder.decode(result, "UTF-8"));
      }
      catch (UnsupportedEncodingException ex)
      {
         return encodeHtml(result);
      }
      catch (IllegalArgumentException ex)
      {
         return encodeHtml(result);
      }
   }

   /**
    * Replaces the five HTML-significant characters. For example, "a<b & 'c'" becomes "a&lt;b &amp;
    * &#39;c&#39;".
    */
   private static String encodeHtml(String value)
   {
      StringBuilder builder = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         switch (c)
         {
            case '&': builder.append("&amp;"); break;
            case '<': builder.append("&lt;"); break;
            case '>': builder.append("&gt;"); break;
            case '"': builder.append("&quot;"); break;
            case '\'': builder.append("&#39;"); break;
            default: builder.append(c);
         }
      }
      return builder.toString();
   }

   /**
    * Masks the two separators of the key=value format inside values, so "a&b=c" becomes
    * "a[ET]b[EQ]c" and the data splits only at real separators.
    */
   private String escape(String value)
   {
      value = value.replace("&", "[ET]");
      value = value.replace("=", "[EQ]");
      return value;
   }

   public String getRequestData()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("serverID=").append(escape(getServerIdParam()));
      builder.append("&contactName=").append(escape(getContactNameParam()));
      builder.append("&contactEmail=").append(escape(getContactEmailParam()));
      builder.append("&jiraLicenseType=").append(escape(jiraLicenseType()));
      builder.append("&country=").append(escape(getCountryParam()));
      builder.append("&organization=").append(escape(getOrganizationParam()));
      // userCount and userListType are appended only when a license is loaded, so doSuccess must
      // run first for them to appear.
      if (license != null)
      {
         builder.append("&userCount=").append(escape(license.getNumberOfUsers() + ""));
         builder.append("&userListType=");
         if (license.isFloating())
            builder.append(escape("Floating"));
         else
            builder.append(escape("Static"));
      }
      try
      {
         return LicenseEncoder.encode(builder.toString().getBytes("UTF-8"));
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // An encoding failure is wrapped unchecked, so the page render fails rather than sending
         // partial data.
         throw new RuntimeException(e);
      }
   }

   public String getLicenseType()
   {
      return license != null ? license.getLicenseType() : "";
   }

   public boolean isFloatingLicense()
   {
      return license != null ? license.isFloating() : false;
   }

   public String getEULA()
   {
      // EULA.html is read from the classpath root; an IOException yields "", and the bytes are
      // decoded with the platform default charset.
      URL url = LicenseManagementAction.class.getResource("/EULA.html");
      try
      {
         InputStream in = url.openStream();
         byte[] bytes = new byte[in.available()];
         in.read(bytes);
         return BundleWrapper.escape(new String(bytes));
      }
      catch (IOException e)
      {
         e.printStackTrace();
         return "";
      }
   }

   public boolean isCommercialLicense()
   {
      // Commercial here excludes any license for which isAtlassian is true.
      return license != null && !license.isAtlassian() && license.isCommercial();
   }

   public boolean isServerReachable()
   {
      try
      {
         // Only opening a connection is tested; any exception, including an unknown host or a
         // timeout, counts as unreachable.
         URL url = new URL("http://www.vendor.example/");
         URLConnection connection = url.openConnection();
         connection.connect();
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }
}
