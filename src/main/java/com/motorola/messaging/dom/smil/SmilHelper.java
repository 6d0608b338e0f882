/*
 * Builds and inspects SMIL documents for multimedia messages. One path reads a PDU body: it parses
 * the first part typed application/smil, then appends par elements for the media parts that
 * document does not already reference. When no usable SMIL exists, it builds a whole new document
 * from the parts. The other path always builds a new document from a SmilModel: one par per slide,
 * a layout with regions, and DOM event listeners that tie each par to its slide and each media
 * element to its model. The showPdu overloads and validateMTMms only write part details to the
 * log, and only when the development logging flag is on.
 */
package com.motorola.messaging.dom.smil;

import android.text.TextUtils;

import com.motorola.messaging.dom.smil.parser.SmilXmlParser;
import com.motorola.messaging.dom.smil.parser.SmilXmlSerializer;
import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.MediaModelFactory;
import com.motorola.messaging.model.RegionModel;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.pdu.GenericPdu;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.util.MmsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.SMILLayoutElement;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;
import org.w3c.dom.smil.SMILRegionMediaElement;
import org.w3c.dom.smil.SMILRootLayoutElement;
import org.xml.sax.SAXException;

public class SmilHelper {
    /**
     * Set once at class load from Logger.MSG_DEVELOPMENT; it gates the verbose and debug blocks
     * and all of the showPdu output.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    private static int UTnumber = -1;

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private SmilHelper() {
    }

    /**
     * Get the default SMIL document from the given PDU, and create a new one if
     * the PDU doesn't have one.
     *
     * @param pb PduBody
     * @return the SMIL document
     */
    public static SMILDocument getDocument(PduBody pb) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "getDocument(PduBody)");
        }

        if (LOCAL_LOG) {
            showPdu("retrieve", pb);
        }

        SMILDocument document = null;
        // Only the first part whose content type is exactly application/smil is used; its parsed
        // document is then extended with any media parts it does not reference.
        PduPart part = findSmilPart(pb);
        if (part != null) {
            document = getSmilDocument(part);
            // When parsing failed, this receives null, and createOrAppendSmilDocument then builds
            // a full default document; its body holds at least one par, so the check below keeps
            // it.
            document = appendSmilDocument(pb, document);
        }

        /*
         * If there's no SMIL part or we'vn't found a SMIL document, then we
         * have to create a new document.
         */
        if ((document == null) || (document.getBody() == null) || (document.getBody().getChildNodes().getLength() == 0)) {
            // Reached when the document is null, has no body, or its body still has no children
            // after appending, for example a SMIL part with an empty body and only unsupported
            // parts; the parsed document is then dropped and rebuilt from the parts.
            document = createSmilDocument(pb);
        }

        return document;
    }

    /**
     * Unlike the PDU overload, nothing is reused: every call builds a new document from the model
     * and registers fresh listeners on the new elements.
     */
    public static SMILDocument getDocument(SmilModel smilModel) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "getDocument(smilModel)");
        }
        // Always create a new document.
        SMILDocument document = createSmilDocument(smilModel);
        return document;
    }

    /**
     * Returns the first part whose content type bytes equal application/smil exactly, so a
     * different case or an added parameter does not match; returns null when no part matches.
     */
    private static PduPart findSmilPart(PduBody pb) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "findSmilPart");
        }
        int partNum = pb.getPartsNum();
        for (int i = 0; i < partNum; i++) {
            PduPart part = pb.getPart(i);
            if (Arrays.equals(part.getContentType(), "application/smil".getBytes())) {
                return part;
            }
        }
        return null;
    }

    /**
     * Returns the first part whose content type starts with image/, a case-sensitive prefix test,
     * so image/jpeg and image/gif both match; returns null when no part does.
     */
    public static PduPart findImage(PduBody pb) {
        final String IMAGE_CONTENT_TYPE = "image/";

        int partNum = pb.getPartsNum();
        for (int i = 0; i < partNum; i++) {
            PduPart part = pb.getPart(i);
            // we don't care about the full type, so only look for the prefix of
            // for image
            String strContentType = new String(part.getContentType());
            if (strContentType.startsWith(IMAGE_CONTENT_TYPE)) {
                // part is found
                if (LOCAL_LOG) {
                    Logger.verbose("SmilHelper", "findImage, part found, number=" + i);
                }
                return part;
            }
        }

        // part not found
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "findImage: image part not found");
        }
        return null;
    }

    /**
     * Logs the body only for a MultimediaMessagePdu and only with development logging on; any
     * Exception thrown while reading it is caught and logged as a warning, so the caller never
     * sees it.
     */
    public static void validateMTMms(GenericPdu pdu) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "validateMTMms - START");
        }

        try {
            if (pdu instanceof MultimediaMessagePdu) {
                PduBody pb = ((MultimediaMessagePdu) pdu).getBody();
                if (LOCAL_LOG) {
                    showPdu("MT MMS processed by framework", pb);
                }
            }
        } catch (Exception e) {
            /* couldn't access framework pdu contents */
            Logger.warn("SmilHelper", "exception to validate MT MMS", e);
        } finally {
            if (LOCAL_LOG) {
                Logger.verbose("SmilHelper", "validateMTMms - END");
            }
        }
    }

    /**
     * Parses the part's raw bytes with SmilXmlParser; returns null when the part has no data or
     * parsing throws an IO, SAX or MMS exception, so callers must handle null.
     */
    private static SMILDocument getSmilDocument(PduPart part) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "getSmilDocument(PduPart)");
        }

        try {
            byte[] data = part.getData();

            if (data != null) {
                /*
                 * Generate a SMIL document from a byte array
                 */
                if (LOCAL_LOG) {
                    Logger.debug("SmilHelper", "Parsing SMIL document.");
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                SMILDocument document = new SmilXmlParser().parse(bais);

                return document;

            }
        } catch (IOException e) {
            Logger.warn("SmilHelper", "Failed to parse SMIL document.", e);
        } catch (SAXException e) {
            Logger.warn("SmilHelper", "Failed to parse SMIL document.", e);
        } catch (MmsException e) {
            Logger.warn("SmilHelper", "Failed to parse SMIL document.", e);
        }

        return null;
    }

    /**
     * Appends a new par at the end of the body with a default duration of 8; the SmilModel path
     * replaces it with the slide duration divided by 1000. The document must already have a body
     * element.
     */
    public static SMILParElement addPar(SMILDocument document) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "addPar");
        }

        SMILParElement par = (SMILParElement) document.createElement("par");
        par.setDur(8);
        document.getBody().appendChild(par);

        return par;
    }

    /**
     * Add media tag into the SmilDocument.
     *
     * @param tag the tag ot the element, such as "img", "text", "audio" and so
     *            on
     * @param document the SmilDocument to which we want to add media element
     * @param src the URI to the media if needed
     * @return the media element
     */
    public static SMILMediaElement createMediaElement(String tag, SMILDocument document, String src) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "createMediaElement, tag=" + tag + ", src=" + src);
        }

        // The cast assumes the document creates a media element for the given tag; the callers
        // here pass only text, img, video or audio.
        SMILMediaElement mediaElement = (SMILMediaElement) document.createElement(tag);
        mediaElement.setSrc(src);
        return mediaElement;
    }

    /**
     * Collects the src of each media element that sits directly inside a par, where the par is a
     * direct child of the body. Each src is normalized with MediaModelFactory.formatSrc so it
     * compares in the same form as part fields. Media nested deeper, or outside a par, is not
     * collected; a null document or body gives an empty list.
     */
    private static List<String> getAllSrcsFromDocument(SMILDocument doc) {

        List<String> srcs = new ArrayList<String>();

        if (null != doc && null != doc.getBody() && null != doc.getBody().getChildNodes()) {
            NodeList nl = doc.getBody().getChildNodes();
            // Iterate through all nodes
            for (int i = 0, count = nl.getLength(); i < count; i++) {
                Node node = nl.item(i);
                // We only care about par elements
                if (node instanceof SMILParElement) {
                    NodeList subNodeList = node.getChildNodes();
                    // A null child list is treated as having no children.
                    int subNodeCount = (null == subNodeList ? 0 : subNodeList.getLength());
                    // Iterate through all sub nodes
                    for (int j = 0; j < subNodeCount; j++) {
                        Node subNode = subNodeList.item(j);
                        if (subNode instanceof SMILMediaElement) {
                            SMILMediaElement me = (SMILMediaElement) subNode;
                            String src = me.getSrc();
                            if (null != src) {
                                srcs.add(MediaModelFactory.formatSrc(src));
                            }
                        }
                    }

                }
            }
        }
        return srcs;
    }

    /**
     * A part counts as referenced if its content id, filename, content location or name, formatted
     * like the collected srcs, appears in the list. Checks stop at the first match, and null
     * fields are skipped.
     */
    private static boolean partIsInSmilDocument(PduPart part, List<String> listSrcs) {

        if (null == listSrcs) {
            return false;
        }

        if (isInSourcesList(part.getContentId(), listSrcs)) {
            return true;
        } else if (isInSourcesList(part.getFilename(), listSrcs)) {
            return true;
        } else if (isInSourcesList(part.getContentLocation(), listSrcs)) {
            return true;
        } else if (isInSourcesList(part.getName(), listSrcs)) {
            return true;
        }

        return false;
    }

    /**
     * Null bytes never match; otherwise the bytes become a String in the platform default charset
     * before formatting and lookup.
     */
    private static boolean isInSourcesList(byte[] ar, List<String> listSources) {
        if (ar != null) {
            String formattedSrc = MediaModelFactory.formatSrc(new String(ar));
            if (listSources.contains(formattedSrc)) {
                return true;
            }
        }
        return false;
    }

    private static SMILDocument createSmilDocument(PduBody pb) {
        // Both entry points share one builder: a null document selects full creation, and a
        // non-null one selects append mode.
        return createOrAppendSmilDocument(pb, null);
    }

    private static SMILDocument appendSmilDocument(PduBody pb, SMILDocument document) {
        return createOrAppendSmilDocument(pb, document);
    }

    /**
     * Walks the parts in order and places each supported media part into par elements. It opens a
     * new par whenever the current one already holds a conflicting kind of media. In append mode
     * the existing document is reused and parts it already references are skipped; the first
     * placed part always opens a new par because no par is current yet.
     */
    private static SMILDocument createOrAppendSmilDocument(PduBody pb, SMILDocument document) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "createSmilDocument(PduBody)");
        }

        if (LOCAL_LOG) {
            Logger.debug("SmilHelper", "Creating default SMIL document.");
        }

        boolean append = (document != null);
        SMILParElement par = null;

        /*
         * Create SMIL document.
         */
        if (!append) {
            // Builds smil with the SMIL 2.0 namespace, head holding an empty layout, and body,
            // then one initial par for the first media part to fill.
            document = new SmilDocumentImpl();

            // 1. Create smil
            SMILElement smilElement = (SMILElement) document.createElement("smil");

            smilElement.setAttribute("xmlns", "http://www.w3.org/2001/SMIL20/Language");
            document.appendChild(smilElement);

            // 2. Create head
            SMILElement headElement = (SMILElement) document.createElement("head");
            smilElement.appendChild(headElement);

            // 3. Create layout
            SMILLayoutElement layoutElement = (SMILLayoutElement) document.createElement("layout");
            headElement.appendChild(layoutElement);

            // 4. Create body
            SMILElement bodyElement = (SMILElement) document.createElement("body");
            smilElement.appendChild(bodyElement);

            par = addPar(document);
        }

        int partsNum = pb.getPartsNum();

        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "PDU - num parts:" + partsNum);
        }

        // With no parts, a newly created document keeps its single empty par, so getDocument still
        // sees a non-empty body.
        if (partsNum == 0) {
            return document;
        }

        List<String> srcs = null;
        // Srcs are gathered once, before the loop, so parts added in this run are never compared
        // with each other; two parts with the same location each get their own element.
        if (append) {
            srcs = getAllSrcsFromDocument(document);
        }

        // These flags record which kinds of media the current par holds; they are cleared whenever
        // a new par is opened.
        boolean containsText = false;
        boolean containsImage = false;
        boolean containsAudio = false;
        boolean containsVideo = false;
        for (int i = 0; i < partsNum; i++) {
            PduPart part = pb.getPart(i);

            // Skips parts the parsed document already references so they are not listed twice.
            if (append && partIsInSmilDocument(part, srcs)) {
                continue;
            }

            String strContentType = new String(part.getContentType());

            if (LOCAL_LOG) {
                Logger.verbose("SmilHelper", "PDU - content type:" + strContentType);
            }
            // convert it to lowercase for string compare
            if (strContentType != null) {
                // Lowercasing lets the type helpers and the text/plain test match types sent in
                // mixed case, such as Text/Plain.
                strContentType = strContentType.toLowerCase();
            }

            if (MmsContentType.isDrmType(strContentType)) {
                // We need to consume the DRM data here to extract the
                // decrypted mime, because we know the
                // content-type (DRM) that allowed us to
                // reach here. Then with the decrypted form, we can correctly
                // determine the type of the part (Audio,
                // Image, text and so on).
                try {
                    // The DRM data is read to learn the decrypted content type. If that fails with
                    // a checked exception, the error is only logged and the part is classified by
                    // its DRM type; runtime exceptions propagate to the caller.
                    DrmWrapper dw = new DrmWrapper(strContentType, part.getDataUri(), part.getData());

                    // Set the content type to the decrypted mime type.
                    strContentType = dw.getContentType();
                } catch (IOException e) {
                    Logger.error("SmilHelper", e.toString());
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    Logger.error("SmilHelper", e.toString());
                }
            }

            boolean isAudioType = MmsContentType.isAudioType(strContentType);
            boolean isVideoType = MmsContentType.isVideoType(strContentType);
            boolean isImageType = MmsContentType.isImageType(strContentType);
            // Only text/plain and the XHTML type count as text here; other text types are not
            // treated as text.
            boolean isTextType = (strContentType.equals("text/plain") || strContentType.equalsIgnoreCase("application/vnd.wap.xhtml+xml"));

            if (isAudioType || isVideoType || isImageType || isTextType) {

                // Conflict rules: text conflicts only with text; image with image or video; video
                // with audio, video or image; audio with audio or video. Example: image, then
                // text, then audio all share one par; a second image then conflicts with
                // containsImage and opens a new par, as video after image would.
                if (par == null ||
                                (containsAudio && (isAudioType || isVideoType)) ||
                                (containsVideo && (isAudioType || isVideoType || isImageType)) ||
                                (containsImage && (isVideoType || isImageType)) ||
                                (containsText && isTextType)) {
                    // The par doesn't exist or already holds media that
                    // conflicts with the new media
                    par = addPar(document);
                    // The new par is empty, so every flag is cleared and only the incoming part's
                    // flag is set below.
                    containsText = false;
                    containsImage = false;
                    containsAudio = false;
                    containsVideo = false;
                }

                SMILMediaElement mediaElement = null;
                // If a type matches more than one helper, the first branch wins, in the order
                // text, image, video, audio.
                if (isTextType) {
                    mediaElement = createMediaElement("text", document, part
                            .generateLocation());
                    par.appendChild(mediaElement);
                    containsText = true;

                } else if (isImageType) {
                    mediaElement = createMediaElement("img", document, part
                            .generateLocation());
                    par.appendChild(mediaElement);
                    containsImage = true;

                } else if (isVideoType) {
                    mediaElement = createMediaElement("video", document, part
                            .generateLocation());
                    par.appendChild(mediaElement);
                    containsVideo = true;

                } else if (isAudioType) {
                    mediaElement = createMediaElement("audio", document, part
                            .generateLocation());
                    par.appendChild(mediaElement);
                    containsAudio = true;
                }

            } else {
                // Unsupported types are only logged; the part gets no element, and the current par
                // and its flags are left unchanged.
                Logger.warn("SmilHelper", new StringBuilder().append("unsupport media type in smil")
                        .append(", contentType=\"").append(strContentType).append("\"").toString());
            }
        }

        return document;
    }

    /**
     * Builds the document top-down from the model: smil, head, a layout with a root-layout, then a
     * body with one par per slide. Unlike the PDU path, no xmlns attribute is set on smil.
     */
    private static SMILDocument createSmilDocument(SmilModel smilModel) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "createSmilDocument(smilModel) - START");
        }

        // 1. Create SMIL document.
        SMILDocument document = new SmilDocumentImpl();

        // 2. Create smil
        SMILElement smilElement = (SMILElement) document.createElement("smil");
        document.appendChild(smilElement);

        // 2. Create head
        SMILElement headElement = (SMILElement) document.createElement("head");
        smilElement.appendChild(headElement);

        // 3. Create layout
        SMILLayoutElement layoutElement = (SMILLayoutElement) document.createElement("layout");
        headElement.appendChild(layoutElement);

        // 4. Create root layout
        SMILRootLayoutElement rootLayoutElement = (SMILRootLayoutElement) document.
                                                        createElement("root-layout");
        // Only the width and height of the model's root region are copied onto root-layout.
        RegionModel root = smilModel.getRootLayout();
        rootLayoutElement.setWidth(root.getWidth());
        rootLayoutElement.setHeight(root.getHeight());
        layoutElement.appendChild(rootLayoutElement);

        // 5. Create all regions
        Collection<RegionModel> regions = smilModel.getRegions();
        // A region element is created for every model region, but each is attached to the layout
        // only when setRegion finds it by id, so unmatched regions never enter the document.
        List<SMILRegionElement> smilRegions = new ArrayList<SMILRegionElement>();
        for (RegionModel r : regions) {
            SMILRegionElement smilRegion = (SMILRegionElement) document.createElement("region");
            smilRegion.setId(r.getRegionId());
            smilRegion.setLeft(r.getLeft());
            smilRegion.setTop(r.getTop());
            smilRegion.setWidth(r.getWidth());
            smilRegion.setHeight(r.getHeight());
            smilRegions.add(smilRegion);
        }

        // 6. Create body
        SMILElement bodyElement = (SMILElement) document.createElement("body");
        smilElement.appendChild(bodyElement);

        /*
         * Create a Par Element for a slide, then add medias to the par element.
         */
        for (SlideModel slide : smilModel.getSlides()) {
            // addPar appends each par to the body, so slide order in the model becomes document
            // order.
            SMILParElement par = addPar(document);
            // The default of 8 is replaced; for example, a slide duration of 5000 becomes 5.0.
            par.setDur(slide.getDuration() / 1000f);
            // Per slide, once an image-or-video element and once a text element have been given a
            // region, later elements of the same kind in that slide get none; a failed lookup lets
            // the next element try again.
            boolean txtRegionSet = false;
            boolean imgOrVideoRegionSet = false;

            // The slide listens to the par element's events so the playing
            // process can be notified.
            addParElementEventListeners((EventTarget) par, slide);

            Collection<MediaModel> medias = slide.getMediaCollection();
            for (MediaModel media : medias) {
                // Type codes follow the case comments: 1 text, 2 audio, 3 image, 4 video; any
                // other value is logged and skipped with no element.
                final int mediaType = media.getType();
                // Get the encoded source because we want spaces to be
                // preserved.
                final String src = media.getEncodedSrc();

                SMILMediaElement sme = null;
                switch (mediaType) {
                case 3: // image
                    if (LOCAL_LOG) {
                        Logger.verbose("SmilHelper", "check ImageModel");
                    }
                    sme = createMediaElement("img", document, src);
                    if (!imgOrVideoRegionSet) {
                        imgOrVideoRegionSet = setRegion((SMILRegionMediaElement) sme, smilRegions,
                                layoutElement, "Image");
                    }
                    break;

                case 4: // video
                    if (LOCAL_LOG) {
                        Logger.verbose("SmilHelper", "check VideoModel");
                    }
                    sme = createMediaElement("video", document, src);
                    if (!imgOrVideoRegionSet) {
                        // Video uses the region with id Image, the same region images use.
                        imgOrVideoRegionSet = setRegion((SMILRegionMediaElement) sme, smilRegions,
                                layoutElement, "Image");
                    }
                    break;

                case 1: // text
                    TextModel text = (TextModel) media;
                    // Null or empty text produces no element and no listeners, so a slide holding
                    // only empty text yields an empty par.
                    if (TextUtils.isEmpty(text.getText())) {
                        Logger.warn("SmilHelper", "Empty text part ignored: " + text.getSrc());
                        continue;
                    }
                    if (LOCAL_LOG) {
                        Logger.verbose("SmilHelper", "check TextModel, text=" + text.getSrc());
                    }
                    sme = createMediaElement("text", document, src);
                    if (!txtRegionSet) {
                        txtRegionSet = setRegion((SMILRegionMediaElement) sme, smilRegions,
                                layoutElement, "Text");
                    }
                    break;

                case 2: // audio
                    if (LOCAL_LOG) {
                        Logger.verbose("SmilHelper", "check AudioModel");
                    }
                    // Audio gets no region.
                    sme = createMediaElement("audio", document, src);
                    break;

                default:
                    Logger.warn("SmilHelper", "Unsupport media: " + media);
                    continue;
                }

                // A media duration of 0 leaves dur unset; otherwise it is divided by 1000, so 3000
                // becomes 3.0.
                final int duration = media.getDuration();
                if (duration != 0) {
                    sme.setDur(duration / 1000f);
                }
                par.appendChild(sme);

                // The model object itself is registered as the listener, after its element is
                // placed in the par.
                addMediaElementEventListeners((EventTarget) sme, media);
            }
        }

        if (LOCAL_LOG) {
            // The whole document is serialized only for logging, and only when development logging
            // is on.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SmilXmlSerializer.serialize(document, out);
            Logger.debug("SmilHelper", "SMIL " + out.toString());
        }

        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "createSmilDocument(smilModel) - END");
        }

        return document;
    }

    /**
     * Linear search by exact, case-sensitive id that returns the first match, or null. The found
     * message is logged whether or not development logging is on.
     */
    private static SMILRegionElement findRegionElementById(List<SMILRegionElement> smilRegions,
            String regionId) {
        for (SMILRegionElement region : smilRegions) {
            if (region.getId().equals(regionId)) {
                Logger.verbose("SmilHelper", "findRegionElementById, region found, region=" + region);
                return region;
            }
        }

        if (LOCAL_LOG) {
            Logger.warn("SmilHelper", "findRegionElementById, region not found, regionId=" + regionId);
        }

        return null;
    }

    /**
     * On a match, links the media element to the region, appends the region to the layout and
     * returns true so the caller stops trying for that slide; with no region of that id, it
     * changes nothing and returns false.
     */
    private static boolean setRegion(SMILRegionMediaElement srme,
            List<SMILRegionElement> smilRegions, SMILLayoutElement smilLayout, String regionId) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilHelper", "setRegion, regionId=" + regionId);
        }

        boolean result = false;
        SMILRegionElement smilRegion = findRegionElementById(smilRegions, regionId);
        if (smilRegion != null) {
            srme.setRegion(smilRegion);
            smilLayout.appendChild(smilRegion);
            result = true;
        }

        if (LOCAL_LOG && !result) {
            Logger.warn("SmilHelper", "setRegion -> " + result);
        }

        return result;
    }

    /**
     * Registers the media model on the element for the four media playback events, with capture
     * off.
     */
    public static void addMediaElementEventListeners(EventTarget target, MediaModel media) {
        target.addEventListener("SmilMediaStart", media, false);
        target.addEventListener("SmilMediaEnd", media, false);
        target.addEventListener("SmilMediaPause", media, false);
        target.addEventListener("SmilMediaSeek", media, false);
    }

    /**
     * Registers the slide on its par for the slide start and end events, so slide playback
     * notifications reach the model.
     */
    public static void addParElementEventListeners(EventTarget target, SlideModel slide) {
        target.addEventListener("SmilSlideStart", slide, false);
        target.addEventListener("SmilSlideEnd", slide, false);
    }

    /**
     * Debug method Show the contents of a pdu
     *
     * @param pdu
     */
    public static void showPdu(String msgContext, GenericPdu pdu) {
        if (LOCAL_LOG) {
            Logger.debug("SmilHelper", "showPdu, pdu=" + pdu);
            // Only a MultimediaMessagePdu has a body to show; other PDU types are reported and
            // skipped.
            if (!(pdu instanceof MultimediaMessagePdu)) {
                Logger.debug("SmilHelper", "showPdu for invalid instance");
                return;
            } else {
                PduBody pb = ((MultimediaMessagePdu) pdu).getBody();
                SmilHelper.showPdu(msgContext, pb);
            }
        }
    }

    /**
     * Debug method Show the contents of a pdu
     *
     * @param pduBytes PDU as byte array
     */
    public static void showPdu(String msgContext, byte[] pduBytes) {
        if (LOCAL_LOG) {
            if (pduBytes == null) {
                Logger.debug("SmilHelper", "invalid PDU, null");
                return;
            } else {
                // Builds a PduHelper from the raw bytes only to reach a body for logging; nothing
                // is done when development logging is off.
                PduHelper ph = new PduHelper(pduBytes);
                PduBody pb = ph.getBody();
                SmilHelper.showPdu(msgContext, pb);
            }
        }
    }

    /**
     * Debug method Show the contents of a pdu
     *
     * @param pb PduBody of the message
     */
    public static void showPdu(String msgContext, PduBody pb) {
        // For each part, logs the content type, uri, charset and every header field that is
        // present. The data bytes are never logged, only their size, with a different message
        // above 1000 bytes.
        if (LOCAL_LOG) {
            if (pb == null) {
                Logger.debug("SmilHelper", "PDU invalid, body null");
                return;
            }
            int partsNum = pb.getPartsNum();

            Logger.debug("SmilHelper", "PDU (" + msgContext + ") - num parts:" + partsNum);
            for (int i = 0; i < partsNum; i++) {

                PduPart part = pb.getPart(i);

                String strContentType = new String(part.getContentType());
                Logger.debug("SmilHelper", "PDU - part number:" + i);
                Logger.debug("SmilHelper", "PDU - content type:" + strContentType);
                Logger.debug("SmilHelper", "PDU - uri:" + part.getDataUri());
                Logger.debug("SmilHelper", "PDU - charset:" + part.getCharset());

                byte[] pduArray = null;
                pduArray = part.getName();
                if (pduArray != null) {
                    Logger.debug("SmilHelper", "PDU - name:" + new String(pduArray));
                }

                pduArray = null;
                pduArray = part.getFilename();
                if (pduArray != null) {
                    Logger.debug("SmilHelper", "PDU - file name:" + new String(pduArray));
                }

                pduArray = null;
                pduArray = part.getData();
                if (pduArray != null) {
                    if (pduArray.length > 1000) {
                        Logger.debug("SmilHelper", "PDU - data too big, size=" + pduArray.length);
                    } else {
                        Logger.debug("SmilHelper", "PDU data is binary, size=" + pduArray.length);
                    }
                } else {
                    Logger.debug("SmilHelper", "PDU - data is null");
                }

                pduArray = null;
                pduArray = part.getContentId();
                if (pduArray != null) {
                    Logger.debug("SmilHelper", "PDU - content id:" + new String(pduArray));
                }

                pduArray = null;
                pduArray = part.getContentLocation();
                if (pduArray != null) {
                    Logger.debug("SmilHelper", "PDU - content location:" + new String(pduArray));
                }

                pduArray = null;
                pduArray = part.getContentDisposition();
                if (pduArray != null) {
                    Logger.debug("SmilHelper", "PDU - content disposition:" + new String(pduArray));
                }

                pduArray = null;
                pduArray = part.getContentTransferEncoding();
                if (pduArray != null) {
                    Logger.debug("SmilHelper", "PDU - content transfer encoding:"
                            + new String(pduArray));
                }
            }
            Logger.debug("SmilHelper", "PDU - finished");
        }
    }
}
