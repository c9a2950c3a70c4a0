/*
 * Turns the required-files XML, read from the stored file "rf.xml" or passed as a string, into
 * RequiredFile entries in files and stored names in purgeList. Both entry points build a parser
 * with external entity and DTD loading turned off and hand the Document to populateFromDocument.
 * That method clears files and refills it according to each file element's type: resource, widget,
 * or a downloadable path with md5 and size. When the XMDS version is 3 or lower, it also writes
 * the root's version_instructions attribute to version.json.
 */
package app.settings;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.core.FileManager;
import app.util.ActionLogFormatter;
import timber.log.Timber;
import app.player.soap.XmdsClientFactory;

public final class RequiredFiles {

	private static final String LOGTAG = "XFA:RequiredFiles";

	public final Context context;
	public final ArrayList<RequiredFile> files = new ArrayList<>();
	/**
	 * Only appended to; populateFromDocument never clears it, so items from successive parses
	 * accumulate.
	 */
	public final ArrayList<String> purgeList = new ArrayList<>();

	public RequiredFiles(Context context) {
		this.context = context;
	}

	/**
	 * Any read or parse failure is only logged; a failure before populateFromDocument runs leaves
	 * files as it was.
	 */
	public void initialiseFromCache() {
		try {
			this.readCachedFile();
		} catch (Exception e) {
			Timber.tag(LOGTAG).i(ActionLogFormatter.format(e, new StringBuilder("initialiseFromCache: failed ")));
		}
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keep the parser from resolving external entities and DTDs
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		// Each feature is set on its own, so a parser that rejects one still gets the others
		// disabled.
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException ignored) {
				// Feature not supported by this parser
			}
		}
		return factory.newDocumentBuilder();
	}

	public void readCachedFile() throws IOException, ParserConfigurationException, SAXException {
		FileManager.getInstance(context);
		// try-with-resources closes the stream whether parsing and population finish or throw.
		try (FileInputStream fis = FileManager.openStoredFile(context, "rf.xml")) {
			DocumentBuilder docBuilder = newDocumentBuilder();
			Document doc = docBuilder.parse(new InputSource(fis));
			this.populateFromDocument(doc);
		}
	}

	public void parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilder docBuilder = newDocumentBuilder();
		Document doc = docBuilder.parse(new InputSource(new StringReader(xml)));
		this.populateFromDocument(doc);
	}

	public void populateFromDocument(Document doc) {
		files.clear();
		if (XmdsClientFactory.getXmds(context).getVersion() <= 3) {

			try {
				Element root = doc.getDocumentElement();
				String versionInstructions = root.getAttribute("version_instructions");

				File file = FileManager.getStoredFile(context, "version.json");
				// getAttribute returns an empty string when the attribute is missing, and that is
				// still written.
				Files.write(versionInstructions.getBytes(), file);
			} catch (Exception ex) {
				Timber.tag(LOGTAG).i("populateRequiredFiles: Unable to set version information. e: %s", ex.getMessage());
			}
		}

		NodeList fileList = doc.getElementsByTagName("file");

		for (int i = 0; i < fileList.getLength(); i++) {
			Node node = fileList.item(i);

			if (node instanceof Element) {
				Element element = (Element) node;
				// Blacklist entries are dropped; every other file element yields one entry, except
				// a widget whose id is not an integer, which the continue below skips.
				if (!element.getAttribute("type").equals("blacklist")) {

					RequiredFile file = new RequiredFile(context);
					file.type = element.getAttribute("type");
					file.name = element.getAttribute("id");

					if (!file.type.equals("resource")) {

						if (file.type.equalsIgnoreCase("widget")) {
							try {
								file.widgetId = Integer.parseInt(element.getAttribute("id"));
							} catch (NumberFormatException nfe) {
								continue;
							}
							try {
								file.updateIntervalMinutes = Integer.parseInt(element.getAttribute("updateInterval"));
							} catch (NumberFormatException nfe) {
								// A missing or non-numeric updateInterval falls back to 120
								// minutes.
								file.updateIntervalMinutes = 120;
							}
						} else {
							file.fileName = element.getAttribute("path");
							file.md5 = element.getAttribute("md5");

							try {
								file.size = Integer.parseInt(element.getAttribute("size"));
							} catch (NumberFormatException nfe) {
								// Integer.parseInt rejects missing, fractional or out-of-int-range
								// sizes, and all of these are stored as 0.
								file.size = 0;
							}

							String saveAs = element.getAttribute("saveAs");

							try {
								// For HTTP downloads the path becomes the url, and the stored name
								// comes from saveAs or else from the text after the last slash;
								// for example, "media/img/a.png" with no saveAs is saved as
								// "a.png".
								if (element.getAttribute("download").equals("http")) {
									file.isHttpDownload = true;

									file.url = file.fileName;

									if (Strings.isNullOrEmpty(saveAs)) {
										saveAs = file.fileName.substring(file.fileName.lastIndexOf('/') + 1);
									}

									file.fileName = saveAs;
								}
							} catch (Exception err) {
								file.isHttpDownload = false;
							}

							if (file.type.equalsIgnoreCase("dependency")) {
								file.fileType = element.getAttribute("fileType");
							}

							if (file.type.equals("layout")) {
								if (!Strings.isNullOrEmpty(element.getAttribute("code"))) {
									FileManager fm = FileManager.getInstance(context);
									// The id must parse as an integer here; a
									// NumberFormatException is not caught and leaves this method
									// with files partly rebuilt.
									int layoutId = Integer.parseInt(file.name);
									String code = element.getAttribute("code");

									fm.layoutIdsByCode.put(code, layoutId);
								}
							}
						}
					} else {
						try {
							// Both values are parsed in one try, so if updated fails after
							// layoutid succeeded, both are reset; for example, layoutid "12" with
							// updated "x" gives layoutId 0.
							file.layoutId = Integer.parseInt(element.getAttribute("layoutid"));
							file.updatedSeconds = Integer.parseInt(element.getAttribute("updated"));
						} catch (NumberFormatException nfe) {
							file.layoutId = 0;
							file.updatedSeconds = 0;
						}

						file.regionId = element.getAttribute("regionid");
						file.mediaId = element.getAttribute("mediaid");
					}

					files.add(file);
				}
			}
		}

		NodeList purgeElementList = doc.getElementsByTagName("purge");

		for (int i = 0; i < purgeElementList.getLength(); i++) {
			Node node = purgeElementList.item(i);

			if (node instanceof Element) {
				Element element = (Element) node;

				// getElementsByTagName searches all descendants, so items at any depth under a
				// purge element are collected.
				NodeList itemList = element.getElementsByTagName("item");

				for (int j = 0; j < itemList.getLength(); j++) {
					Node itemNode = itemList.item(j);

					if (itemNode instanceof Element) {
						Element item = (Element) itemNode;

						purgeList.add(item.getAttribute("storedAs"));
					}
				}
			}
		}
	}
}
