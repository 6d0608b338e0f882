/*
 * Builds media models for an MMS slide from a PDU body, either from a SMIL media element or from a
 * single PduPart. For a SMIL element, getMediaModel resolves the element's src to a part through
 * findPart. It then hands the part to getGenericMediaModel, which wraps DRM content when the type
 * calls for it, picks a text, image, video or audio model through one of the two createMedia
 * overloads, and sets the duration. Finally it attaches a region taken from the caller's region
 * map, or a default one. The part-only overload covers calendar, contact-card and octet-stream
 * parts. formatSrc strips content-id markers from part locations so every path stores the same
 * form of source name.
 */
package com.motorola.messaging.model;

import android.content.Context;

import com.motorola.messaging.dom.smil.SmilParElementImpl;
import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILRegionElement;
import org.w3c.dom.smil.SMILRegionMediaElement;

public class MediaModelFactory {

    public static MediaModel getMediaModel(Context context, Model.CreationMode mode, SMILMediaElement sme,
            PduBody pb, Map<String, RegionModel> regionMap) throws MmsException,
            ContentRestrictionException {

        // The tag only matters later, when no region is found: "text" gets the default text region
        // and every other tag gets the default media region.
        final String tag = sme.getTagName();
        final String src = sme.getSrc();

        PduPart part;
        // findPart throws when no part matches, including a null src. That failure is logged and
        // turned into a null result, so callers must handle null rather than an exception.
        try {
            part = findPart(pb, src);
        } catch (MmsException e) {
            Logger.error("MediaModelFactory", e.toString());
            return null;
        }

        MediaModel media = getGenericMediaModel(context, mode, tag, sme, part);

        if (media != null) {
            RegionModel regionModel = null;

            // Only region-capable elements can name a region. Its id is looked up in regionMap,
            // and a missing region or an id absent from the map leaves regionModel null for the
            // fallback below.
            if (sme instanceof SMILRegionMediaElement) {
                SMILRegionElement sre = ((SMILRegionMediaElement) sme).getRegion();

                if (sre != null) {
                    regionModel = regionMap.get(sre.getId());
                }
            }

            if (regionModel == null) {
                if (tag.equals("text")) {
                    regionModel = RegionModel.getDefaultTextRegion();
                } else {
                    regionModel = RegionModel.getDefaultMediaRegion();
                }
            }

            media.setRegion(regionModel);
        }
        return media;
    }

    /**
     * Lookup order: a "cid:" src is tried only as a content id. Any other src is tried as a
     * content id, then as a part name, file name and content location. Last, the text before its
     * first dot is tried as a bracketed content id, so "image1.jpg" becomes "<image1>".
     */
    private static PduPart findPart(PduBody pb, String src) throws MmsException {
        final String SRC_PREFIX = "cid:";

        PduPart part = null;

        if (src != null) {
            if (src.startsWith(SRC_PREFIX)) {
                // If the content-ID begins with "cid:",
                // then we need to discard "cid:" to construct
                // the substring.
                src = src.substring(SRC_PREFIX.length());

                part = getPartByContentId(pb, src);

            } else {
                // first try the source as a content id
                part = getPartByContentId(pb, src);

                if (part == null) {
                    part = pb.getPartByName(src);

                    if (part == null) {
                        part = pb.getPartByFileName(src);

                        if (part == null) {
                            part = pb.getPartByContentLocation(src);

                            if (part == null) {
                                // The cut is at the first dot, so "pic.small.jpg" yields "pic". A
                                // src with no dot skips this last attempt and ends in the
                                // exception.
                                if (src.indexOf(".") != -1) {
                                    final String extractedSrc =
                                            src.substring(0, src.indexOf("."));

                                    if (src.startsWith("<")) {
                                        part = pb.getPartByContentId(extractedSrc);
                                    } else {
                                        part = pb.getPartByContentId("<" + extractedSrc + ">");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (part == null) {
            throw new MmsException("No part found for the model " + src);
        }

        return part;
    }

    /**
     * Content ids are matched in angle-bracket form. A bare id such as "abc" is wrapped as
     * "<abc>", and a src already starting with "<" is passed unchanged.
     */
    private static PduPart getPartByContentId(PduBody pb, String src) {
        PduPart part;
        if (src.startsWith("<")) {
            part = pb.getPartByContentId(src);
        } else {
            part = pb.getPartByContentId("<" + src + ">");
        }
        return part;
    }

    /**
     * Handles only calendar and card types, plus octet-stream parts whose data yields a contact
     * name. Every other type, and an octet-stream with no parsable name, returns null.
     */
    public static MediaModel getMediaModel(Context context, Model.CreationMode mode, PduPart part)
            throws MmsException, ContentRestrictionException {

        MediaModel media = null;

        String contentType = new String(part.getContentType());
        String src = formatSrc(part.generateLocation());

        if (MmsContentType.isCalendarType(contentType)) {
            media = new ICalModel(context, mode, contentType, src, part.getDataUri(),
                    part.getCharset());
        } else if (MmsContentType.isCardType(contentType)) {
            media = new VcardModel(context, mode, contentType, src, part.getDataUri(),
                    part.getCharset());
        } else if (contentType.equals("application/oct-stream")
                || contentType.equals("application/octet-stream")) {
            String title = VcardModel.parseNameFromUri(context, part.getDataUri());

            if (title != null) {
                // The octet-stream part is treated as a vCard: the name parsed from its data
                // becomes the source name in place of the part location.
                media = new VcardModel(context, mode, "text/x-vCard",
                        title, part.getDataUri(), part.getCharset());
            }
        }

        return media;
    }

    /**
     * Returns null when the part has no content type, or when neither createMedia overload
     * supports it. The type is lowercased first, so the type checks and the model constructors all
     * see lowercase text.
     */
    private static MediaModel getGenericMediaModel(Context context, Model.CreationMode mode, String tag,
            SMILMediaElement sme, PduPart part) throws MmsException,
            ContentRestrictionException {
        MediaModel media = null;

        if(Logger.MSG_DEVELOPMENT)
            Logger.verbose("MediaModelFactory", "getGenericMediaModel");

        byte[] contentType = part.getContentType();

        if (contentType == null) {
            final String err = "ContentType is null when creating mediaElement";

            Logger.error("MediaModelFactory", err);

            return null;

        } else {
            String contentTypeString = new String(contentType);

            if (contentTypeString != null) {
                contentTypeString = contentTypeString.toLowerCase();
            }

            DrmWrapper drmWrapper = null;

            // If building the DRM wrapper fails with an IOException or another checked exception,
            // the error is logged and drmWrapper stays null. The part then goes through the plain
            // createMedia path. Runtime exceptions are rethrown as they are.
            if (MmsContentType.isDrmType(contentTypeString)) {
                try {
                    drmWrapper = new DrmWrapper(contentTypeString,
                            part.getDataUri(), part.getData());
                } catch (IOException e) {
                	Logger.error("MediaModelFactory", e.toString());
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                	Logger.error("MediaModelFactory", e.toString());
                }
            }

            if (drmWrapper == null) {
                media = createMedia(context, mode, tag, contentTypeString, part);
            } else {
                media = createMedia(context, mode, tag, contentTypeString, part, drmWrapper);
            }

            if (media != null) {
                // SMIL dur is in seconds and is stored in milliseconds, so 2.5 becomes 2500. A
                // zero value falls back to the parent's dur, then to 5000 ms. The parent must be a
                // SmilParElementImpl or the cast throws. With a null parent, a zero duration stays
                // 0.
                int mediaDur = (int) (sme.getDur() * 1000);

                SmilParElementImpl parElement = (SmilParElementImpl) sme.getParentNode();

                if ((mediaDur == 0) && (parElement != null)) {
                    mediaDur = (int) (parElement.getDur() * 1000);

                    if (mediaDur == 0) {
                        mediaDur = 5000;
                    }
                }

                media.setDuration(mediaDur);
            }
        }

        return media;
    }

    /**
     * The model type is chosen from the wrapper's content type (the protected media's own type),
     * while the models are built with the outer part type. An IOException while building is logged
     * and gives null, as does an unsupported type.
     */
    private static MediaModel createMedia(Context context, Model.CreationMode mode, String tag,
            String contentType, PduPart part, DrmWrapper wrapper)
            throws ContentRestrictionException {
        if(Logger.MSG_DEVELOPMENT)
            Logger.verbose("MediaModelFactory", "createMedia (wrapper)");

        MediaModel media = null;

        String drmContentType = wrapper.getContentType();

        String pduLocation = formatSrc(part.generateLocation());

        try {
            if (TextModel.isSupportedType(mode, drmContentType)) {
                media = new TextModel(context, contentType, pduLocation, part.getCharset(),
                        wrapper);
            } else if (ImageModel.isSupportedType(mode, drmContentType)) {
                media = new ImageModel(context, contentType, pduLocation, wrapper);
            } else if (VideoModel.isSupportedType(mode, drmContentType)) {
                media = new VideoModel(context, contentType, pduLocation, wrapper);
            } else if (AudioModel.isSupportedType(mode, drmContentType)) {
                media = new AudioModel(context, contentType, pduLocation, wrapper);
            } else {
            	Logger.error("MediaModelFactory", "Unsupported Content-Type: " + drmContentType);
            }
        } catch (IOException e) {
        	Logger.error("MediaModelFactory", e.toString());
        }

        return media;
    }

    /**
     * Text models receive the part's raw bytes and charset, while image, video and audio models
     * receive its data URI. A runtime exception is logged and rethrown, and an unsupported type
     * returns null.
     */
    private static MediaModel createMedia(Context context, Model.CreationMode mode, String tag,
            String contentType, PduPart part) throws MmsException, ContentRestrictionException {

        if(Logger.MSG_DEVELOPMENT)
            Logger.verbose("MediaModelFactory", "createMedia (part)");

        MediaModel media = null;

        String pduLocation = formatSrc(part.generateLocation());

        try {
            if (MmsContentType.isTextType(contentType)) {
                media = new TextModel(context, contentType, pduLocation, part.getCharset(),
                        part.getData());
            } else if (MmsContentType.isImageType(contentType)) {
                media = new ImageModel(context, mode, contentType, pduLocation, part.getDataUri());
            } else if (MmsContentType.isVideoType(contentType)) {
                media = new VideoModel(context, mode, contentType, pduLocation, part.getDataUri());
            } else if (MmsContentType.isAudioType(contentType)) {
                media = new AudioModel(context, mode, contentType, pduLocation, part.getDataUri());
            } else {
                String err = "Unsupported Content-Type: " + contentType;
                Logger.error("MediaModelFactory", err);
            }
        } catch (RuntimeException e) {
        	Logger.error("MediaModelFactory", e.toString());
            throw e;
        }

        return media;
    }

    /**
     * First removes every "cid:" in any case, then every '<', '>' and ':'. For example,
     * "<CID:img_01.jpg>" becomes "img_01.jpg". A null src is returned as null.
     */
    public static String formatSrc(String src) {
        if (src != null) {
            src = src.replaceAll("(?i)(cid:)", "").replaceAll("[<>:]", "");
        }
        return src;
    }

}
