/*
 * Turns a media item into a locally written HTML page for the web view, choosing between two pages
 * by the fixed mode. Mode 0 wraps the file named by the uri option in an object/embed page. Any
 * other mode fills an asset template with a text renderer script, or loads a cached page when a
 * local flag or the licence version allows. Generated pages are saved under a name built from the
 * layout, region and media ids, the uri option is pointed at that page, and the item is marked
 * ready.
 */
package xfa.media;

import java.io.File;

import app.core.FileManager;
import app.settings.LicenceState;
import util.StringUtils;

public final class HtmlWidget extends WebViewMedia {
    /**
     * Fixed at construction; 0 picks the embed wrapper branch and every other value picks the
     * template branch in markReady.
     */
    public final int mode;

    /**
     * Name of the generated page relative to the base directory; set in markReady and cleared in
     * preDestroy.
     */
    public String htmlFile;

    public HtmlWidget(int mode){this.mode = mode;}

    @Override
    public final boolean isSourceAvailable() {switch (mode) {case 0: return isReady() && super.isSourceAvailable();default: return isReady() && super.isSourceAvailable();}}

    @Override
    public final void markReady() {switch (mode) {case 0:
        {
            super.markReady();

            // Set after the parent's markReady, so an opaque view replaces whatever the parent
            // chose.
            super.transparent = false;

            // Set the htmlFile field
            htmlFile = StringUtils.concat(new StringBuilder().append(region.layout.layoutId).append("_").append(region.regionId).append("_"), mediaId, ".html");

            final String baseDir = FileManager.getBaseDir(player);
            final String sep = File.separator;
            // The uri is read here, before it is overwritten below, so the wrapper embeds the
            // original file while the view loads the wrapper.
            final String fileName = params.getOption("uri");

            String file = "file://" + baseDir + sep + fileName;

            StringBuilder contentHtml = new StringBuilder();
            contentHtml.append("<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>");
            contentHtml.append("\t<body style='margin:0; border:0; background-color: " + params.getOptionOrDefault("background-color", "#000") + "'>");
            contentHtml.append("<object width='" + width + "' height='" + height + "'>");
            contentHtml.append("\t<param name='movie' value='" + file + "' />");
            contentHtml.append("\t<param name='WMODE' value='transparent' />");
            contentHtml.append("\t<embed src='" + file + "' wmode='transparent' width='" + width + "' height='" + height + "' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />");
            contentHtml.append("</object></body></html>");

            // Write HTML content to a local file
            saveTempFile(htmlFile, contentHtml.toString());

            // Point the displayed uri at the generated file
            params.setOption("uri", "file://" + FileManager.getBaseDir(player) + sep + htmlFile);

            setReady(true);

            return;
        }default:
        {
            super.markReady();

            final boolean islocalXmds = params.getOptionOrDefault("xmds", "0").equals("1");
            final int xmdsVersion = LicenceState.getXmdsVersion(player.getApplicationContext(), false);

            // A local flag of 1 or a licence version of 4 or more skips page generation and loads
            // a cached page with 120; on that path htmlFile and the uri are left as they were and
            // setReady is not called here.
            if (islocalXmds || xmdsVersion >= 4) {
                loadCachedPage(120);
            } else {
                // Attempt to read the asset template
                String template = "<html></html>";

                // If reading fails, the template stays a bare html element with no placeholders,
                // so the replacements below change nothing and that bare page is written.
                try {
                    template = readAssetHtml();
                } catch (Exception e) {
                }

                // Set the htmlFile field
                htmlFile = StringUtils.concat(new StringBuilder().append(region.layout.layoutId).append("_").append(region.regionId).append("_"), mediaId, ".html");

                template = template.replace("[[JavaScript]]", getScriptTags());

                // Fit text?
                boolean fitText = params.getOptionOrDefault("fitText", "0").equals("1");

                // scaleFactor must be present and numeric, since parseDouble throws on null or
                // unparsable text.
                double scaleFactor = Double.parseDouble(params.getOption("scaleFactor"));

                StringBuilder contentHtml = new StringBuilder();
                contentHtml.append("<script type='text/javascript'>");

                contentHtml.append("   function init() {");
                contentHtml.append("        $('#innerContent').xiboRender({");
                contentHtml.append("            type: 'text',");
                contentHtml.append("           direction: '" + params.getOptionOrDefault("direction", "none") + "',");
                contentHtml.append("           duration: " + durationSeconds + ",");
                contentHtml.append("           durationIsPerItem: " + (params.getOptionOrDefault("durationIsPerItem", "0").equals("1") ? "true" : "false") + ",");
                contentHtml.append("           numItems: 0,");
                contentHtml.append("           width: " + width + ",");
                contentHtml.append("           height: " + height + ",");
                contentHtml.append("           originalWidth: " + params.getOption("originalWidth") + ",");
                contentHtml.append("           originalHeight: " + params.getOption("originalHeight") + ",");
                contentHtml.append("           scrollSpeed: " + params.getOptionOrDefault("scrollSpeed", "1") + ",");
                contentHtml.append("           fitText: " + (fitText ? "true" : "false") + ",");
                // scaleText is always the opposite of fitText: a fitText option of 1 gives fitText
                // true and scaleText false, and any other value gives the reverse.
                contentHtml.append("           scaleText: " + (fitText ? "false" : "true") + ",");
                contentHtml.append("           scaleFactor: " + scaleFactor);
                contentHtml.append("       });");

                contentHtml.append("   } </script>");

                final String bodyContent = params.getOption("text");

                // Replace these in the template
                String html = template.replace("[[HeadContent]]", contentHtml.toString()).replace("[[BodyContent]]", bodyContent);
                html = html.replace("[[Width]]", width + "");
                html = html.replace("[[Height]]", height + "");
                html = html.replace("[[ViewPortWidth]]", width + "");

                // Write HTML content to a local file
                saveTempFile(htmlFile, html);

                // Point the displayed uri at the generated file
                params.setOption("uri", "file://" + FileManager.getBaseDir(player) + File.separator + htmlFile);

                setReady(true);
            }

            // Checked on both paths: version 7 or above always marks pre-navigation, while older
            // versions do so only when the effect is none in any letter case, and then also force
            // the view visible off screen.
            if (xmdsVersion >= 7) {
                params.setOption("isPreNavigate", "1");
            } else {
                // Support for only PreNavigation if effect is none
                final String effect = params.getOptionOrDefault("effect", "none");

                if (effect.equalsIgnoreCase("none")) {
                    params.setOption("isPreNavigate", "1");
                    params.setOption("isForceVisibleOffScreen", "1");
                }
            }

            return;
        }}}

    @Override
    public final void preDestroy() {switch (mode) {case 0:
        try {
            // Only the name is dropped; the saved page is not deleted here, and both modes then
            // hand off to the parent's teardown.
            htmlFile = null;
        } catch (Exception e) {
        }

        super.preDestroy();
        return;default:
        try {
            htmlFile = null;
        } catch (Exception e) {
        }

        super.preDestroy();
        return;}}
}
