/*
 * Prepares a web page media item whose address may hold [[name]] tag references and user:password
 * details. markReady decodes the uri, swaps known tags for their values and copies any credentials
 * into the username and password options. It then takes one of three paths. A plain page is marked
 * ready as it is. A page the CMS must build goes through loadCachedPage. An offset or scaled page
 * gets a local HTML wrapper with an iframe, and the wrapper's file uri replaces the page's.
 */
package xfa.media;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.FileManager;

import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.Tag;

import timber.log.Timber;
import app.log.LogEntry;
import app.settings.ErrorReporter;

public final class TaggedWebPage extends WebViewMedia {

    public String tempFileName;

    @Override public final boolean isSourceAvailable() {
        // Requires both the ready flag and the base check that no fault entry is held for this
        // media id.
        return isReady() && super.isSourceAvailable();
    }

    @Override public final void markReady() {
        super.markReady();

        try {
            String uri = params.getOption("uri");
            // Percent-decoding first turns encoded brackets into [[ before the tag search. A bad
            // encoding, or any later failure in this block, is reported in the catch below and the
            // rest of the setup is skipped.
            uri = URLDecoder.decode(uri, "UTF-8");

            if (uri.contains("[[")) {
                Timber.tag("XFA:WebPage").i("initialize: webpage contains potential tag substitutions");

                // The lazy match means that in "a[[x]]b[[y]]" group 1 yields x and then y, not one
                // span from the first [[ to the last ]]. The matcher keeps scanning the original
                // string, so replacing text in uri does not disturb it.
                Matcher refMatcher = Pattern.compile("\\[\\[(.*?)\\]\\]").matcher(uri);

                while (refMatcher.find()) {
                    // contains a tag reference
                    try {
                        String match = refMatcher.group(1);

                        boolean foundMatch = false;
                        // The first tag with that name wins, and replace swaps every copy of that
                        // reference. An unknown name throws into the inner catch, which logs it
                        // and leaves the [[name]] text in the uri, and the loop moves on to the
                        // next match.
                        for (Tag tag : Configuration.tags) {
                            if (tag.name.equals(match)) {
                                // Swap in the tag
                                uri = uri.replace("[[" + tag.name + "]]", tag.value);
                                foundMatch = true;
                                break;
                            }
                        }

                        if (!foundMatch)
                            throw new NoSuchElementException("Tag not found");

                    } catch (Exception e) {
                        Timber.tag("XFA:WebPage").w("initialise: tag not matched in URL, ignoring");
                    }
                }
            }

            // The substituted uri is stored before credentials are parsed, so the wrapper iframe
            // and the cache path below see tag values, not tag names.
            params.setOption("uri", uri);

            // Parse the URI for authentication details
            URI oURI = new URI(uri);
            String userInfo = oURI.getUserInfo();
            if(userInfo != null) {
                // A limit of 2 keeps any further colons in the password, e.g. "bob:a:b" gives bob
                // and a:b. Userinfo with no colon gives a single element, so arr[1] throws into
                // the catch below.
                String[] arr = userInfo.split(":", 2);
                params.setOption("username", arr[0]);
                params.setOption("password", arr[1]);
            }
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(player.getApplicationContext(), 1, "WebPage", "Initialize error due to bad encoding of URI for MediaId " + this.mediaId), true);
            return;
        }

        this.transparent = this.params.getIntOption(1, "transparency") == 1;

        // Are we using the cache or not
        this.cacheEnabled = Configuration.webCacheEnabled;

        // These options are parsed with no catch, so a non-numeric value throws out of markReady.
        int mode = Integer.parseInt(this.params.getOptionOrDefault("modeid", "1"));
        int left = Integer.parseInt(this.params.getOptionOrDefault("offsetLeft", "0"));
        int top = Integer.parseInt(this.params.getOptionOrDefault("offsetTop", "0"));
        double scaling = Double.parseDouble(this.params.getOptionOrDefault("scaling", "100"));
        boolean useXmds = this.params.getOptionOrDefault("xmds", "0").equals("1");

        // Mode 1 with no offsets and 100 percent scaling needs no wrapper, so the decoded,
        // tag-substituted uri is used directly.
        if (mode == 1 && left == 0 && top == 0 && scaling == 100) {
            // Don't need to do anything for this webpage
            setReady(true);

            return;
        }

        // As for text widgets, the page comes from the CMS when the xmds option asks for it or the CMS
        // has XMDS 4 or later. Else build an HTML file with the scaling and positioning done in it.
        if (useXmds || LicenceState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
            loadCachedPage(5);
            return;
        }

        tempFileName = this.region.layout.layoutId + "_" + this.region.regionId + "_" + mediaId + ".html";

        double width = this.width;
        double height = this.height;

        String scaleStyling = "";
        // Scaling is a percentage. At 50 the ratio is 0.5 and its inverse is 2, so a 400 by 300
        // area gets an 800 by 600 iframe drawn at zoom 0.5. The area is filled with the page shown
        // at half size.
        if (scaling != 100.0) {
            double scaleRatio = (scaling / 100.0);
            double scaleRatioInv = 1 / scaleRatio;
            width = width * scaleRatioInv;
            height = height * scaleRatioInv;
            scaleStyling = "zoom: " + scaleRatio + ";";
        }

        // Build a base HTML with our iframe on it.
        String head = "<html><head><meta name=\"viewport\" content=\"width=" + this.width + ", user-scalable=no, initial-scale=1.0\" /></head><body style='margin:0; border:0;'>";

        // Negative margins shift the iframe up and left by the offsets. The iframe's width and
        // height below grow by the same amounts so the area stays covered, e.g. left 100 on an 800
        // wide frame gives 900 px with the first 100 px hidden.
        String iframeStyle = "style='border:0;margin-left:-" + left + "px; margin-top:-" + top + "px;" + scaleStyling + "'";

        String iframe = "<iframe " + iframeStyle + " scrolling=\"no\" width=\"" + (width + left) + "px\" height=\"" + (height + top) + "px\" src=\"" + params.getOption("uri") + "\">";
        String render = head + iframe + "</body></html>";
        // The wrapper file is named from the layout, region and media ids, the same pattern
        // loadCachedPage uses. After it is written, the uri option points at this local file, so
        // the web view loads the wrapper rather than the page.
        saveTempFile(tempFileName, render);

        // Store a reference to the path of the file
        this.params.setOption("uri", "file://" + FileManager.getBaseDir(this.player) + File.separator + tempFileName);

        setReady(true);
    }

    @Override public final void preDestroy() {
        // Drops the wrapper name; the base preDestroy then tears down the web view.
        try {
            // forget the temporary web page
            tempFileName = null;
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(player.getApplicationContext(), "XFA:WebPage", "Exception in predestroy: " + e.getMessage()), true);
        }

        super.preDestroy();
    }
}
