package app.settings;

import android.content.Context;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.File;
import java.util.Date;
import java.util.zip.CRC32;

import org.joda.time.LocalDateTime;

import app.core.FileManager;

/**
 * Represents a file that is requested by the CMS.
 */

public final class RequiredFile
{
   public long chunkSize = 1024000;
   public Boolean isDownloading = false;
   public Boolean isReady = false;
   public Boolean isHttpDownload = false;
   public long resumeOffset = 0;
   public String fileName;
   public String path;
   public int widgetId;
   public String name;
   public String url;
   public int updatedSeconds;
   public String md5;
   public int layoutId;
   public String regionId;
   public String mediaId;
   public String type;
   /** A dependency's file type (fileType in the required files). */
   public String fileType;
   public int updateIntervalMinutes;
   public long size;
   public Date lastChecked;

   public final Context context;

   public RequiredFile(Context context)
   {
      this.context = context;
   }

   public final boolean isWidget()
   {
      return type.equalsIgnoreCase("widget");
   }

   public final boolean isFresh()
   {
      // If we have a file that is newer than the required max of date, then it's fresh.
      File storedFile = FileManager.getStoredFile(context, fileName);

      return storedFile.exists() && storedFile.lastModified() > new LocalDateTime().minusMinutes(updateIntervalMinutes).toDateTime().getMillis();
   }

   /**
    * Populate more relevant metadata about the current file, based on its existing state on System.
    * This is used on conjunction with other utilities to make a decision whether or not files should
    * be (re)downloaded.
    */
   public final void resolveStatus()
   {
      // Note the last check time
      lastChecked = new Date();

      // Build specific file names
      switch (type)
      {
         case "widget":

            // Only the widgetId is important
            this.fileName = widgetId + ".json";
            break;
         case "layout":
            if (!isHttpDownload)
            {
               fileName = fileName + ".xlf";
            }

            chunkSize = size;
            break;
         case "resource":

            // Only the layoutId, regionId and mediaId are important
            this.fileName = layoutId + "_" + regionId + "_" + mediaId + ".html";
            this.size = 1000L;
            break;
         case "media":
         case "dependency":
            // No Additional Processing Necessary.
            break;

         // Anything else, we don't really care...
         default:
            isReady = true;
            return;
      }

      // Get information about the current storage.
      final File storedFile = FileManager.getStoredFile(context, fileName);

      if (storedFile.exists())
      {
         // Check the storage ID or the MD5 to see if the file is up to date
         if (type.equals("resource"))
         {
            if (storedFile.lastModified() > updatedSeconds * 1000L)
            {
               isReady = true;
            }
            else
            {
               // Presume that a full download is required
               resumeOffset = 0;
               isReady = false;
            }
         }
         else if (type.equalsIgnoreCase("widget"))
         {
            // Check for a limit on "freshness"
            if (storedFile.lastModified() > new LocalDateTime().minusMinutes(updateIntervalMinutes).toDateTime().getMillis())
            {
               isReady = true;
            }
            else
            {
               // Presume that a full download is required
               resumeOffset = 0;
               isReady = false;
            }
         }
         // For files with ID's that need updating
         else
         {
            FileManager fileManager = FileManager.getInstance(context);
            String storedChecksum = fileManager.checksums.get(fileName);
            if (!md5.equalsIgnoreCase(storedChecksum == null ? "" : storedChecksum))
            {
               fileManager.removeChecksum(this.fileName);

               // Check for the file size to be smaller than the size limit
               if ((storedFile.length() < size)
                     && storedFile.lastModified() > (lastChecked.getTime() - 86400000L)
                     && (this.type.equals("media") || this.type.equalsIgnoreCase("dependency")))
               {
                  // We can resume
                  resumeOffset = storedFile.length();
               }
               else
               {
                  // Delete, and presume that a full download is required
                  storedFile.delete();
                  resumeOffset = 0;
               }

               isReady = false;
            }
            else
            {
               isReady = true;
            }
         }
      }
      else
      {
         resumeOffset = 0;
         isReady = false;
      }
   }

   public static String crc32(String inputString)
   {
      try
      {
         CRC32 crc = new CRC32();
         crc.update(inputString.getBytes());
         return crc.getValue() + "";
      }
      catch (Exception error)
      {
         return "";
      }
   }

   public static String md5Of(File file)
   {
      try
      {
         ByteSource byteSource = Files.asByteSource(file);
         HashCode hc = byteSource.hash(Hashing.md5());
         return hc.toString();
      }
      catch (Exception e)
      {
         return "";
      }
   }
}
