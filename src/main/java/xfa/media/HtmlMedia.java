/*
 * Prepares an HTML widget for display in a web view. markReady either defers to loadCachedPage or
 * fills a bundled template with script tags, embedded content and size, saves the result to a
 * per-widget file and points the uri option at it. isSourceAvailable then needs that readiness
 * plus the parent's own check.
 */
package xfa.media;

import app.core.FileManager;
import app.settings.Configuration;
import app.settings.LicenceState;
import util.StringUtils;

import java.io.File;

public final class HtmlMedia extends WebViewMedia {
   public String htmlFileName;

   @Override
   public final boolean isSourceAvailable() {
      return this.isReady() && super.isSourceAvailable();
   }

   @Override
   public final void markReady() {
      super.markReady();
      this.transparent = this.params.getIntOption(1, "transparency") == 1;
      this.cacheEnabled = Configuration.webCacheEnabled;
      // At version 4 or above this method never calls setReady itself, so readiness is left to
      // loadCachedPage.
      if(LicenceState.getXmdsVersion(this.player.getApplicationContext(), false) >= 4) {
         this.loadCachedPage(5);
      } else {
         String html = "<html></html>";
         try {
            html = this.readAssetHtml();
         } catch (Exception e) {
            // keep the empty page when the template cannot be read
         }

         StringBuilder builder = new StringBuilder();
         // The file name prefix is layoutId_regionId_, for example 12_3_, so widgets in different
         // regions or layouts get distinct files.
         builder = builder.append(this.region.layout.layoutId).append("_").append(this.region.regionId).append("_");
         this.htmlFileName = StringUtils.concat(builder, this.mediaId, ".html");
         // Missing embedScript or embedHtml options become empty text.
         html = html.replace("[[JavaScript]]", this.getScriptTags()).replace("[[HeadContent]]", this.params.getOptionOrDefault("embedScript", "")).replace("[[BodyContent]]", this.params.getOptionOrDefault("embedHtml", "")).replace("[[Width]]", this.width + "").replace("[[Height]]", this.height + "").replace("[[ViewPortWidth]]", this.width + "");
         this.saveTempFile(this.htmlFileName, html);
         this.params.setOption("uri", "file://" + FileManager.getBaseDir(this.player) + File.separator + this.htmlFileName);
         this.setReady(true);
      }

   }

   @Override
   public final void preDestroy() {
      try {
         this.htmlFileName = null;
      } catch (Exception e) {
         ;
      }

      super.preDestroy();
   }
}
