/*
 * Registers the display with a CMS through an XMDS client and records the outcome in the static
 * fields of LicenceState and Configuration, which the rest of the player reads. A version 3 CMS
 * answers in plain text, and only that text is checked. Any other version answers in XML, which
 * storeConfig writes into the default SharedPreferences before Configuration is reloaded from
 * them. After a successful XML registration, register may also sync the clock, try a new CMS
 * address or try an HTTPS address, and it saves a new address through saveServer only once a test
 * registration has passed. Whatever the outcome, it then reports the device time zone if it
 * differs from the configured one.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.primaria.player.R;

import app.log.LogEntry;
import app.device.PlatformFactory;
import app.util.CacheMissException;
import timber.log.Timber;
import app.player.soap.XmdsClientFactory;
import app.player.soap.XmdsBase;
import com.google.gson.Gson;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTimeZone;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.command.Command;

/**
 * Registers this Display with the linked CMS. Checks settings.
 */

public final class CmsRegistrar
{

   /**
    * Used for string resources, XMDS clients, log entries and preferences; saveServer switches to
    * its application context.
    */
   public final Context context;

   public CmsRegistrar(Context context)
   {
      this.context = context;
   }


   /**
    * Register with the CMS
    */
   public final void register()
   {
      // Shown while the calls below run; every branch and every catch block below replaces it with
      // a final status.
      LicenceState.licence_status = context.getString(R.string.status_register_config_init);
      boolean registrationSuccess;

      try
      {
         // Captured once before any network call, so every status message shows when this check
         // started rather than when a response came back.
         Date changeTime = new Date();
         DateFormat sdf =
               new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

         /* Display Type */
         XmdsBase xc = XmdsClientFactory.createXmdsClient(context);

         /* Version code to be passed to CMS. */
         int versionCode = LicenceState.getVersionCode(context);
         // The version name and code are reused unchanged for any later test registrations with a
         // new CMS or HTTPS address.
         String versionName = LicenceState.getVersionName(context);

         // Stays empty when the key is not cached, and the same value is sent in every
         // registration call below.
         String xmrPublicKey = "";
         try
         {
            xmrPublicKey = LicenceState.getXmrPublicKeyString(context);
         }
         catch (CacheMissException e) {
            /* Do nothing; this is only important to XMR and an empty key must be accepted by CMS. */
         }

         /*
          * Initial registration with the CMS. Passing required parameters
          * and receiving the registration status/XML.
          */
         String register = xc.registerDisplay(versionName, versionCode, PlatformFactory.getInstance(context).getDeviceIdentifier(),
               Configuration.getConfigHash(), xmrPublicKey, LicenceState.licence_type);

         /* Handling the response based on the XMDS version. */
         if (xc.getVersion() == 3)
         {
            /*
             * In case of XMDS v3, we only care about confirmation message,
             * this is presented to the user. Did we pass licensing checks.
             */
            registrationSuccess = register
                  .equalsIgnoreCase("Display is active and ready to start.");

            // Only an exact match, ignoring case, of the confirmation sentence counts as success.
            if (registrationSuccess)
            {
               LicenceState.licence_status = context.getString(
                     R.string.status_register_config_checked_at, context
                           .getString(R.string.status_registered), sdf
                           .format(changeTime));
            }
            else
            {
               // On failure the CMS's own reply text, after a leading space, becomes the status.
               LicenceState.licence_status = context.getString(
                     R.string.status_register_config_checked_at,
                     " " + register, sdf.format(changeTime));
            }
         }
         else
         {
            /*
             * Newer versions of the server to v3 will return XML data.
             */
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                  .newInstance();
            // A reply that is not well-formed XML makes parse throw, and the outer generic catch
            // then sets the general error status and license_checked to false.
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(register));

            Document doc = db.parse(is);
            Element element = doc.getDocumentElement();
            // getAttribute returns an empty string for a missing attribute, so a root element
            // without a code attribute counts as a failure rather than throwing.
            registrationSuccess = element.getAttribute("code")
                  .equalsIgnoreCase("READY");
            if (registrationSuccess)
            {
               LicenceState.licence_status = context.getString(
                     R.string.status_register_config_checked_at, context
                           .getString(R.string.status_registered), sdf
                           .format(changeTime));

               // Set version instructions
               try
               {
                  // A missing version_instructions attribute gives an empty string, so a failure
                  // here is not expected in normal use.
                  Configuration.versionInstructions = element
                        .getAttribute("version_instructions");
               }
               catch (Exception e)
               {
                  ErrorReporter.report(new LogEntry(context,
                        "XFA:Register", "Unable to set version information."), true);
               }

               // Store all the information in the config file
               storeConfig(context, doc);

               // Verify & change our date and time
               if (Configuration.timeSyncFromCms)
               {
                  try
                  {
                     // Uses localDate when it is present and non-empty, and otherwise uses date;
                     // for example, localDate="" makes the clock come from date.
                     String newDate = element.getAttribute((!Strings.isNullOrEmpty(element
                                                                                         .getAttribute(
                                                                                               "localDate")) ? "localDate" : "date"));

                     // A parse or clock failure is only reported and does not change
                     // registrationSuccess.
                     LicenceState.syncClock(context, newDate, Configuration.dateTimeFormatter);
                  }
                  catch (Exception e)
                  {
                     ErrorReporter.report(
                           new LogEntry(context, "XFA:Register","Unable to set date/time."),
                           true);
                  }
               }

               // Last Value
               LicenceState.required_files_check = element.getAttribute("checkRf");
               // Both values are stored as raw attribute strings, and a missing attribute stores
               // an empty string.
               LicenceState.schedule_check = element.getAttribute("checkSchedule");

               // Are there new CMS details?
               String newCmsAddress = Configuration.newCmsAddress;
               // Read only after storeConfig has reloaded Configuration from the newly stored
               // preferences.
               String newCmsKey = Configuration.newCmsKey;

               // A move is tried only when both new values are non-empty and the address differs,
               // ignoring case, from the current one, so the same CMS is never re-registered as a
               // new one.
               if (!Strings.isNullOrEmpty(newCmsAddress)
                     && !Strings.isNullOrEmpty(newCmsKey)
                     && !Configuration.serverAddress
                     .equalsIgnoreCase(newCmsAddress))
               {
                  // Any exception in this block, including the loop-back check below, is only
                  // logged and skips saveServer, so the display stays on its current CMS.
                  try
                  {
                     // Try and register with the server
                     XmdsBase xc2 = XmdsClientFactory.createXmdsClient(context,
                           newCmsAddress + "/xmds.php", Configuration.newCmsKey);

                     // The same identity, hash, key and licence type are sent, but to
                     // newCmsAddress plus "/xmds.php" with the new key.
                     String register2 = xc2.registerDisplay(versionName, versionCode,
                                 PlatformFactory.getInstance(context).getDeviceIdentifier(),
                                 Configuration.getConfigHash(), xmrPublicKey, LicenceState.licence_type);

                     // Parse the result
                     if (xc2.getVersion() == 3 && register2
                           .equalsIgnoreCase("Display is active and ready to start."))
                     {
                        // A version 3 CMS answers in plain text, with no settings to store.
                     }
                     else if (xc2.getVersion() != 3)
                     {
                        // The new CMS's reply is parsed in the same way as the first reply.
                        DocumentBuilderFactory dbf2 = DocumentBuilderFactory
                              .newInstance();
                        DocumentBuilder db2 = dbf2.newDocumentBuilder();
                        InputSource is2 = new InputSource();
                        is2.setCharacterStream(new StringReader(register2));

                        Document doc2 = db2.parse(is2);
                        Element element2 = doc2.getDocumentElement();
                        // As with the first reply, a missing code attribute reads as an empty
                        // string and counts as not ready.
                        boolean ready = element2.getAttribute("code").equalsIgnoreCase("READY");
                        if (ready)
                        {
                           // This is a plain substring test on the raw reply; if the new CMS's XML
                           // mentions the current address anywhere, the throw abandons the move
                           // before any settings are stored.
                           if (register2.contains(Configuration.serverAddress))
                           {
                              throw new Exception("Incoming transfer will transfer back to us");
                           }

                           // Store new settings.
                           storeConfig(context, doc2);
                        }
                        else
                        {
                           // A not-ready reply from the new CMS marks the whole registration as
                           // failed and shows that CMS's message attribute.
                           registrationSuccess = false;
                           LicenceState.licence_status = context.getString(
                                 R.string.status_register_config_checked_at,
                                 " " + element2.getAttribute("message"), sdf.format(changeTime));
                        }
                     }
                     else
                     {
                        // A version 3 CMS that did not confirm also clears success and shows its
                        // raw reply.
                        registrationSuccess = false;
                        LicenceState.licence_status = context.getString(
                              R.string.status_register_config_checked_at,
                              " " + register2, sdf.format(changeTime));
                     }

                     // Move to the new CMS.
                     saveServer(newCmsAddress, newCmsKey);
                  }
                  catch (Exception e)
                  {
                     // Logged only through Timber and not passed to ErrorReporter.
                     Timber.tag("XFA:Register").i("New CMS details fail register check. e = %s", e.getMessage());
                  }
               }

               if (Configuration.forceHttps && !Configuration.serverAddress.startsWith("https://"))
               {
                  // Only the test registration uses this converted serverUrl; the value saved
                  // below is derived from serverAddress instead.
                  String newHttpsUrl = Configuration.serverUrl.replace(
                     "http://", "https://");

                  try
                  {
                     // Try and register with the server under new settings
                     XmdsBase xc2 = XmdsClientFactory.createXmdsClient(context, newHttpsUrl, Configuration.serverKey);
                     // The reply is ignored: the move to HTTPS depends only on this call
                     // completing without an exception.
                     xc2.registerDisplay(versionName, versionCode, PlatformFactory.getInstance(context).getDeviceIdentifier(),
                           Configuration.getConfigHash(), xmrPublicKey, LicenceState.licence_type);

                     // No exception, so move to new HTTPS URL.
                     saveServer(Configuration.serverAddress.replace("http://",
                        "https://"), Configuration.serverKey);
                  }
                  catch (Exception e)
                  {
                     // On failure the current http address is kept, and the reason is reported at
                     // level 2.
                     String httpsMessage = "Cannot move to HTTPS as requested. " + e.getMessage();
                     ErrorReporter.report(new LogEntry(context, 2,
                        "XFA:Register", httpsMessage), true);
                  }
               }
            }
            else
            {
               // An XML reply that is not READY shows the CMS's message attribute as the status.
               LicenceState.licence_status = context.getString(
                     R.string.status_register_config_checked_at,
                     " " + element.getAttribute("message"), sdf
                           .format(changeTime));
            }
         }

         // Mirrors the final registrationSuccess, which a failed CMS transfer may already have
         // cleared.
         LicenceState.license_checked = registrationSuccess;
         // Cleared only when no exception reached the catch blocks below; after an error the flag
         // keeps its previous value.
         Configuration.settingsChanged = false;
      }
      catch (SoapFault soapFault) {
         // This catch must come before the generic Exception catch, because SoapFault is a
         // subclass of Exception and Java rejects a catch that is already covered by an earlier
         // one.
         String message = "CMS has sent an error: " + soapFault.getMessage();
         ErrorReporter.report(new LogEntry(context, "XFA:Register", message), true);
         LicenceState.licence_status = context
               .getString(R.string.status_register_error, soapFault.getMessage());
         LicenceState.license_checked = false;
      }
      catch (Exception e) {
         // The message may be null, in which case the string concatenation shows it as "null".
         String message = e.getMessage();
         String errorMessage = "Error in Register: " + message;
         ErrorReporter.report(new LogEntry(context, "XFA:Register", errorMessage), true);
         LicenceState.licence_status = context.getString(R.string.status_register_general_error, e.getMessage());
         LicenceState.license_checked = false;
      }

      // Runs after every outcome of the registration. A null displayTimeZone also differs from the
      // current zone ID, so it causes a post.
      String currentTimeZone = DateTimeZone.getDefault().toString();
      if (!currentTimeZone.equals(Configuration.displayTimeZone))
      {
         try
         {
            // A failure to post is only reported at level 2 and does not affect the registration
            // result.
            ErrorReporter.post(new SettingEvent(context, "timeZone",
                                                                 currentTimeZone));
         }
         catch (Exception e)
         {
            String message = "Unable to notify display timezone. E = " + e.getMessage();
            ErrorReporter.report(new LogEntry(context, 2, "Register - Check", message), true);
         }
      }
   }

   /**
    * Store config values - resulting from a change according to the CMS
    *
    * @param context The Context to perform storing with
    * @param doc     The XML Document to read from
    */
    public static void storeConfig(Context context, Document doc)
    {
       // Any exception ends the method before apply and loadSettings run, so a failure part-way
       // through stores none of this document's values.
       try
       {
          // Only the direct children of the root element are read; each child element becomes one
          // stored setting, or one list for commands and tags.
          NodeList list = doc.getDocumentElement().getChildNodes();

          // All values are written through one editor and become visible together when apply is
          // called.
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor editor = prefs.edit();

          for (int i = 0; i < list.getLength(); i++)
          {
             Node n = list.item(i);

             // Make sure it's an element node
             if (n instanceof Element)
             {
                Element e = (Element) n;

                // Check to see if it's a command or config item that we're dealing with.
                if (n.getNodeName()
                     .equals("commands"))
                {
                   // The whole list is rebuilt from the document and replaces any previously
                   // stored commands.
                   ArrayList<Command> commands = new ArrayList<>();

                   NodeList commandList = n.getChildNodes();

                   for (int j = 0; j < commandList.getLength(); j++)
                   {
                      Node cN = commandList.item(j);
                      if (cN instanceof Element)
                      {
                         // Create a new command and set its attributes.
                         Command newCommand = new Command();
                         // The command's code is the element name, so each child element of
                         // commands describes one command.
                         newCommand.code = cN.getNodeName();

                         NodeList commandDetailList = cN.getChildNodes();

                         // A command element with no child nodes at all, such as an empty reboot
                         // element, is skipped. One that holds only whitespace text is still
                         // added, with null details.
                         if (commandDetailList.getLength() > 0)
                         {
                            for (int k = 0; k < commandDetailList.getLength(); k++)
                            {
                               Node cDN = commandDetailList.item(k);
                               if (cDN instanceof Element)
                               {
                                  if (cDN.getNodeName()
                                        .equals("commandString"))
                                  {
                                     // If a detail element is repeated, the later one overwrites
                                     // the earlier one; this holds for all three details and also
                                     // for tag details below.
                                     newCommand.commandString = cDN.getTextContent();
                                  }
                                  else if (cDN.getNodeName()
                                        .equals("validationString"))
                                  {
                                     newCommand.validationString = cDN.getTextContent();
                                  }
                                  else if (cDN.getNodeName()
                                        .equals("createAlertOn"))
                                  {
                                     newCommand.createAlertOn = cDN.getTextContent();
                                  }
                               }
                            }
                            commands.add(newCommand);
                         }
                      }
                   }

                   // Stored as a JSON array string under "commands".
                   editor.putString("commands", new Gson().toJson(commands));
                }
                else if (n.getNodeName()
                      .equals("tags"))
                {
                   // Unlike commands, every tag element is added, even one with no tagName or
                   // tagValue children.
                   ArrayList<Tag> tags = new ArrayList<>();

                   NodeList tagList = n.getChildNodes();

                   for (int j = 0; j < tagList.getLength(); j++)
                   {
                      Node cN = tagList.item(j);

                      if (cN instanceof Element)
                      {
                         // Create a new tag and set its attributes.
                         Tag newTag = new Tag();

                         NodeList tagDetailList = cN.getChildNodes();

                         for (int k = 0; k < tagDetailList.getLength(); k++)
                         {
                            Node cDN = tagDetailList.item(k);

                            if (cDN instanceof Element)
                            {
                               if (cDN.getNodeName()
                                     .equals("tagName"))
                               {
                                  newTag.name = cDN.getTextContent();
                               }
                               else if (cDN.getNodeName()
                                     .equals("tagValue"))
                               {
                                  newTag.value = cDN.getTextContent();
                               }

                            }
                         }

                         tags.add(newTag);
                      }
                   }

                   // Stored as a JSON array string under "tags".
                   editor.putString("tags", new Gson().toJson(tags));
                }

                else
                {
                   // getAttribute gives an empty string when type is absent, so the
                   // equalsIgnoreCase call below never sees null.
                   String dataType = e.getAttribute("type");

                   if (n.getNodeName()
                        .equals("emailAddress"))
                   {
                      // An empty email address means the licence is not provided by the CMS;
                      // in that case the email address itself is not stored.
                      if (Strings.isNullOrEmpty(e.getTextContent()))
                      {
                         // continue skips the store below, so an empty emailAddress is never
                         // written itself and only clears the licence flag.
                         editor.putBoolean("licenceProvidedByCms", false);
                         continue;
                      }
                      else
                      {
                         editor.putBoolean("licenceProvidedByCms", true);
                      }
                   }

                   // Store as a boolean?
                   if (dataType.equalsIgnoreCase("checkbox") || e.getNodeName().equals("screenShotRequested"))
                   {
                      // Stored as true only when the text is exactly "1"; screenShotRequested is
                      // always stored as a boolean, whatever its type attribute says.
                      editor.putBoolean(e.getNodeName(), e.getTextContent()
                            .equals("1"));
                   }
                   else
                   {
                      // Every other element is stored as a string keyed by its element name.
                      editor.putString(e.getNodeName(), e.getTextContent());
                   }
                }
             }
          }

          // Commit the settings
          editor.apply();

          // apply updates the in-memory preferences at once, so loading from prefs here already
          // sees the values written above.
          Configuration.loadSettings(prefs, context, true);
       }
       catch (Exception e)
       {
          // Reported at level 1 with the exception message, which may be null.
          ErrorReporter.report(new LogEntry(context, 1, "XFA:Register", e.getMessage()), true);
       }
    }

    /**
     * Stores the new server address and key.
     */
    public final void saveServer(String address, String key)
    {
       // The application context is used for both storing and reloading the settings.
       Context context2 = context.getApplicationContext();

       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context2);
       SharedPreferences.Editor editor = prefs.edit();

       editor.putString("serverAddress", address);
       editor.putString("serverKey", key);

       // As in storeConfig, apply updates the in-memory preferences before the reload below reads
       // them.
       editor.apply();

       Configuration.loadSettings(prefs, context2, true);
    }
}
