/*
 * Holds a multimedia message slideshow as slides, attachments and layout regions, and converts
 * between that model and a PDU body. A model is built in one of three ways. From a stored message
 * or PduBody, the SMIL layout becomes regions, each par element becomes a slide of media, and
 * every body part is offered to the media factory as an attachment. It can also be restored from a
 * parcel or bundle, or created empty with the default text and media regions. Edits go through
 * add, move and remove methods that validate sizes and notify observers, and a data change clears
 * the cached SMIL document and PduBody so toPduBody rebuilds them. Content rejected while parsing
 * is dropped and recorded in three flags that survive parceling.
 */
package com.motorola.messaging.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.motorola.messaging.dom.smil.SmilHelper;
import com.motorola.messaging.dom.smil.parser.SmilXmlSerializer;
import com.motorola.messaging.drm.DrmUtils;
import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.GenericPdu;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.util.MmsException;
import com.motorola.messaging.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.SMILLayoutElement;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;

public final class SmilModel extends Model implements IModelChangedObserver {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * Default text and media regions keyed by id, copied into the region map of every empty model.
     */
    private static final Map<String, RegionModel> DEFAULT_REGION_MAP;
    
    /**
     * Slides in presentation order; slides parsed with no content are filtered out before they are
     * stored here.
     */
    private List<SlideModel> mSlides;

    /**
     * Media built from the body parts that the media factory accepts; when a PduBody is made, they
     * are written after the slide media.
     */
    private List<MediaModel> mAttachments;
    
    /**
     * Regions keyed by region id. The map is filled from the SMIL layout, a copy of the defaults
     * or the parcel, and onModelChanged adds the regions of media in a changed slide.
     */
    private Map<String, RegionModel> mRegions;

    /**
     * Last PduBody built by toPduBody, or the body the model was parsed from; it is reused until
     * onModelChanged reports a data change. It is not parceled, so an unparceled model rebuilds
     * it.
     */
    private PduBody mPduBodyCache;

    /**
     * SMIL document matching mPduBodyCache; it is always cleared together with it.
     */
    private SMILDocument mDocumentCache;

    /**
     * Set by handleContentException when content is dropped, one flag per exception kind; this
     * class only ever sets them to true, and they are carried through the parcel.
     */
    private boolean mIsUnsupportedContentRemoved;
    private boolean mIsOversizedContentRemoved;
    private boolean mIsRestrictedContentRemoved;
    
    static {
        // Each empty model gets its own HashMap copy of this map, so regions added later never
        // reach the static map, though the two default RegionModel objects are shared by those
        // copies.
        DEFAULT_REGION_MAP = new HashMap<String, RegionModel>();
        RegionModel tempRegion = RegionModel.getDefaultTextRegion();
        DEFAULT_REGION_MAP.put(tempRegion.getRegionId(), tempRegion);
        tempRegion = RegionModel.getDefaultMediaRegion();
        DEFAULT_REGION_MAP.put(tempRegion.getRegionId(), tempRegion);
    }

    /**
     * Constructs an SmilModel corresponding to a {@code PDUBody} from a valid SMIL part.
     * 
     * @param body {@code PduBody}
     */
    private SmilModel(Context context, CreationMode mode, PduBody body, boolean rootModel) {
        super(mode);
        mRegions = new HashMap<String, RegionModel>();
        // Regions are parsed before slides because the media factory receives the region map to
        // resolve each media's region.
        SMILDocument document = SmilHelper.getDocument(body);
        Map<String, RegionModel> regions = parseRegions(document.getLayout());
        List<SlideModel> tempSlides = parseSlides(context, document.getBody(), body, regions);
        // Slides for which isEmpty reports true are dropped, for example a par whose media were
        // all rejected.
        List<SlideModel> slides = new ArrayList<SlideModel>();
        if (tempSlides.size() > 0) {
            for (SlideModel item : tempSlides) {
                if (!item.isEmpty()) {
                    slides.add(item);
                }
            }
        }
        List<MediaModel> attachments = parseAttachments(context, body);
        // With no attachments and no usable slides the model falls back to the empty form: no
        // cached document or body and a copy of the default regions, the same as the empty
        // constructor.
        if (attachments.isEmpty() && slides.isEmpty()) {
            init(new ArrayList<SlideModel>(), null, null, new ArrayList<MediaModel>(),
                    new HashMap<String, RegionModel>(DEFAULT_REGION_MAP), rootModel);
        } else {
            // The parsed document and the source body become the caches, so toPduBody returns the
            // original body until a data change is reported.
            init(slides, document, body, attachments, regions, rootModel);
        }
    }

    /**
     * Constructs a new {@code SmilModel} from a parcel.
     * 
     * @param parcel
     */
    protected SmilModel(Parcel parcel) {
        // Fields must be read in exactly the order writeToParcel writes them: super state, three
        // flags, the region bundle, slides, then attachments.
        super(parcel);
        mRegions = new HashMap<String, RegionModel>();
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "SmilModel (parcel)");
        }
        mIsUnsupportedContentRemoved = parcel.readInt() == 1;
        mIsOversizedContentRemoved = parcel.readInt() == 1;
        mIsRestrictedContentRemoved = parcel.readInt() == 1;
        
        // The RegionModel class loader lets the bundle unparcel its region values.
        Bundle regionsBundle = parcel.readBundle(RegionModel.class.getClassLoader());
        for (String key : regionsBundle.keySet()) {
            RegionModel region = (RegionModel) regionsBundle.getParcelable(key);
            mRegions.put(key, region);
        }
        mSlides = parcel.createTypedArrayList(SlideModel.CREATOR);
        mAttachments = parcel.createTypedArrayList(MediaModel.CREATOR);
        // False here, so an unparceled model does not register itself as an observer, and its
        // document and body caches stay null until first needed.
        setSmilModelInfoOnChildren(false);
    }

    /**
     * Constructs an empty {@code SmilModel}.
     */
    private SmilModel(CreationMode mode, boolean isRootModel) {
        super(mode);
        mRegions = new HashMap<String, RegionModel>();
        init(new ArrayList<SlideModel>(), null, null, new ArrayList<MediaModel>(),
                new HashMap<String, RegionModel>(DEFAULT_REGION_MAP), isRootModel);
    }

    /**
     * Initializes the new {@code SmilModel}.
     * 
     */
    private void init(List<SlideModel> slides, SMILDocument document, PduBody pduBodyCache,
            List<MediaModel> attachments, Map<String, RegionModel> regions, boolean rootModel) {
        // The region map may be a copy of DEFAULT_REGION_MAP.
        mSlides = slides;
        mDocumentCache = document;
        mPduBodyCache = pduBodyCache;
        mRegions = regions;
        mAttachments = attachments;
        // Parents are set only after mSlides is assigned, because setSmilModelInfoOnChildren walks
        // getSlides().
        setSmilModelInfoOnChildren(rootModel);
    }

    public static SmilModel createNew(CreationMode mode, boolean isRootModel) {
        return new SmilModel(mode, isRootModel);
    }

    /**
     * Constructs an SmilModel corresponding to a {@code PDUBody} from a valid SMIL part.
     * 
     * @param context
     * @param mode
     * @param body
     * @return The new {@code SmilModel}
     */
    public static SmilModel createNew(Context context, CreationMode mode, PduBody body,
            boolean isRootModel) {
        return new SmilModel(context, mode, body, isRootModel);
    }

    /**
     * Constructs an SmilModel corresponding to a {@code PDUBody} from a valid message.
     * 
     * @param context used to resolve resources
     * @param mode used to decide validation performed
     * @param msg identifies the message
     * @param rootModel if true - the model registers itself as an observer of its changes
     * @return The new {@code SmilModel}
     * @throws MmsException if there is an error in retrieving the message.
     */
    public static SmilModel createNew(Context context, CreationMode mode, Uri msg,
            boolean rootModel) throws MmsException {
        // getPduBody throws MmsException before construction when the stored message is not one of
        // the multimedia types.
        return new SmilModel(context, mode, getPduBody(context, msg), rootModel);
    }

    @Override
    public int getType() {
        return 7;
    }

    /**
     * Persists the model into a parcel.
     * 
     * @param dest The destination parcel.
     * @param flags The persistence flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the parcel constructor; the caches and contexts are not
        // written.
        super.writeToParcel(dest, flags);
        dest.writeInt(mIsUnsupportedContentRemoved ? 1 : 0);
        dest.writeInt(mIsOversizedContentRemoved ? 1 : 0);
        dest.writeInt(mIsRestrictedContentRemoved ? 1 : 0);
        Bundle regionsBundle = new Bundle();
        // Regions are stored under their map keys so the reader rebuilds the same id-to-region
        // map.
        for (String key : mRegions.keySet()) {
            regionsBundle.putParcelable(key, mRegions.get(key));
        }
        dest.writeBundle(regionsBundle);
        dest.writeTypedList(mSlides);
        dest.writeTypedList(mAttachments);
    }

    /**
     * Register an observer to listen for children model changes.
     * 
     * @param rootModel if false - child model is a part of a bigger model (MessageModel) if true -
     *            child model is the root model.
     */
    private void setSmilModelInfoOnChildren(boolean rootModel) {
        // Only slides learn their parent here; attachments get no parent.
        for (SlideModel slide : getSlides()) {
            slide.setParent(this);
        }
        // Only a root model registers itself as one of its own change observers.
        if (rootModel) {
            registerModelChangedObserver(this);
        }
    }

    public boolean isRestrictedContentRemoved() {
        return mIsRestrictedContentRemoved;
    }

    public boolean isOversizedContentRemoved() {
        return mIsOversizedContentRemoved;
    }

    public boolean isUnsupportedContentRemoved() {
        return mIsUnsupportedContentRemoved;
    }

    /**
     * Copy the SmilModel into a Bundle so that the attachment can be re-created from the bundle
     * later.
     * 
     * @param outState The destination bundle.
     * @see #readStateFromBundle(Context, Bundle)
     */
    public void writeStateToBundle(Bundle outState) {
        if (outState != null) {
            // The whole model is stored as a parcelable under the key SmilModel, which
            // readStateFromBundle reads back.
            outState.putParcelable("SmilModel", this);
        }
    }

    /**
     * Re-create a SmilModel from a Bundle that was previously saved using
     * {@link #writeStateToBundle(Bundle)}.
     * 
     * @param context
     * @param savedState The bundle to copy the state from.
     * @return The re-created SmilModel or null if it couldn't be re-created from the saved state.
     */
    public static SmilModel readStateFromBundle(Context context, Bundle savedState) {
        SmilModel model = null;
        if (savedState != null) {
            // The class loader must be set before getParcelable so the bundle can find SmilModel
            // and its child classes.
            savedState.setClassLoader(SmilModel.class.getClassLoader());
            model = (SmilModel) savedState.getParcelable("SmilModel");
            if (model != null) {
                // Contexts are not parceled, so they are reattached to every slide and attachment.
                model.setContext(context);
            }
        }
        return model;
    }

    private void setContext(Context context) {
        for (SlideModel slide : mSlides) {
            slide.setContext(context);
        }
        for (MediaModel attachment : mAttachments) {
            attachment.setContext(context);
        }
    }

    private static PduBody getPduBody(Context context, Uri msg) throws MmsException {
        PduPersister p = PduPersister.getPduPersister(context);
        // A load failure throws MmsException, which propagates to the caller.
        GenericPdu pdu = p.load(msg);
        int type = pdu.getMessageType();
        // only multimedia message types (128, 132) carry a body
        if (type != 128 && type != 132) {
            throw new MmsException();
        }
        // The cast holds because only the two multimedia types pass the check above.
        return ((MultimediaMessagePdu) pdu).getBody();
    }

    private static Map<String, RegionModel> parseRegions(SMILLayoutElement smilLayoutElement) {
        Map<String, RegionModel> regions = new HashMap<String, RegionModel>();
        NodeList regionsList = smilLayoutElement.getRegions();
        int regionsNum = regionsList.getLength();
        for (int i = 0; i < regionsNum; i++) {
            // Each region keeps its id, left, top, width and height; a repeated id replaces the
            // earlier entry in the map.
            SMILRegionElement smilRegion = (SMILRegionElement) regionsList.item(i);
            RegionModel region = new RegionModel(smilRegion.getId(), smilRegion.getLeft(),
                    smilRegion.getTop());
            region.setWidth(smilRegion.getWidth());
            region.setHeight(smilRegion.getHeight());
            regions.put(smilRegion.getId(), region);
        }
        return regions;
    }

    /**
     * Maps the exception kind to one flag: restricted mode, oversized (message size or
     * resolution), or any other kind as unsupported. It is called for media, slides and
     * attachments rejected during parsing.
     */
    void handleContentException(ContentRestrictionException ce) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "handleContentException, ex=" + ce);
        }
        if (ce instanceof RestrictedModeException) {
            mIsRestrictedContentRemoved = true;
        } else if (ce instanceof ExceedMessageSizeException || ce instanceof ResolutionException) {
            mIsOversizedContentRemoved = true;
        } else {
            mIsUnsupportedContentRemoved = true;
        }
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel",
                    "handleContentException"
                            + "restricted  content removed=" + mIsRestrictedContentRemoved
                            + "oversized   content removed=" + mIsOversizedContentRemoved
                            + "unsupported content removed=" + mIsUnsupportedContentRemoved);
        }
    }

    private List<SlideModel> parseSlides(Context context, SMILElement smilBody, PduBody pb,
            Map<String, RegionModel> regions) {
        // Every child of the SMIL body is treated as a par element, giving one slide each.
        NodeList slidesList = smilBody.getChildNodes();
        int slidesNum = slidesList.getLength();
        ArrayList<SlideModel> slides = new ArrayList<SlideModel>(slidesNum);
        for (int i = 0; i < slidesNum; i++) {
            // A ContentRestrictionException outside the media loop, such as one from the
            // SlideModel constructor, drops the whole slide, but parsing continues with the next
            // one.
            try {
                SMILParElement par = (SMILParElement) slidesList.item(i);
                NodeList media = par.getChildNodes();
                int mediaNum = media.getLength();
                ArrayList<MediaModel> mediaSet = new ArrayList<MediaModel>(mediaNum);
                for (int j = 0; j < mediaNum; j++) {
                    SMILMediaElement sme = (SMILMediaElement) media.item(j);
                    // Errors are caught per media, so one bad media is logged and skipped while
                    // the rest of the slide is kept.
                    try {
                        MediaModel mediaModel = MediaModelFactory.getMediaModel(context,
                                mCreationMode, sme, pb, regions);
                        if (mediaModel != null) {
                            // Event listeners tie the DOM element to its model; a null model adds
                            // neither a media nor a listener.
                            SmilHelper.addMediaElementEventListeners((EventTarget) sme, mediaModel);
                            mediaSet.add(mediaModel);
                        }
                    } catch (MmsException me) {
                        Logger.error("SmilModel", "error while creating media", me);
                    } catch (ContentRestrictionException ce) {
                        handleContentException(ce);
                        Logger.warn("SmilModel", "media is not supported, mode=" + mCreationMode);
                    }
                }
                SlideModel slide = new SlideModel(mCreationMode, mediaSet);
                SmilHelper.addParElementEventListeners((EventTarget) par, slide);
                slides.add(slide);
            } catch (ContentRestrictionException ce) {
                handleContentException(ce);
                Logger.error("SmilModel", "slide has unsupported content", ce);
            }
        }

        return slides;
    }

    private List<MediaModel> parseAttachments(Context context, PduBody pb) {
        // Every part of the body is offered to the factory, and only non-null results are kept; a
        // failing part is logged and skipped.
        ArrayList<MediaModel> attachments = new ArrayList<MediaModel>();
        int partsNum = pb.getPartsNum();
        for (int i = 0; i < partsNum; i++) {
            try {
                // Uses the part overload of the factory, whereas parseSlides resolves media
                // through SMIL elements and the region map.
                MediaModel attachment = MediaModelFactory.getMediaModel(context, mCreationMode,
                        pb.getPart(i));
                if (attachment != null) {
                    attachments.add(attachment);
                }
            } catch (MmsException me) {
                Logger.error("SmilModel", "error while creating attachment", me);
            } catch (ContentRestrictionException ce) {
                handleContentException(ce);
                Logger.warn("SmilModel", "attachment is not supported", ce);
            }
        }
        return attachments;
    }

    /**
     * Make the SmilModel into a PduBody.
     * 
     * @param context
     * @return The final PduBody.
     */
    public PduBody toPduBody(Context context) throws MmsException {
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "toPduBody");
        }
        // The body is rebuilt only when the cache is empty, which happens for new and unparceled
        // models and after a data change. The document is regenerated too, so the SMIL part
        // matches the current slides.
        if (mPduBodyCache == null) {
            mDocumentCache = SmilHelper.getDocument(this);
            mPduBodyCache = makePduBody(context, mDocumentCache);
        }

        return mPduBodyCache;
    }

    /**
     * Make the SmilModel into a PduBody.
     * 
     * @param context
     * @param document The SMILDocument based on which the PduBody is created.
     * @return The final PduBody.
     */
    private PduBody makePduBody(Context context, SMILDocument document) throws MmsException {
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "makePduBody");
        }
        // Parts go in as slide media first, then attachments, and the SMIL part is inserted at
        // index 0 last. For example, two slide media and one attachment give SMIL, media1, media2,
        // attachment.
        PduBody pb = new PduBody();
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMediaCollection()) {
                PduPart part = makePduPart(context, media);
                if (part != null) {
                    pb.addPart(part);
                }
            }
        }
        for (MediaModel attachment : mAttachments) {
            PduPart part = makePduPart(context, attachment);
            if (part != null) {
                pb.addPart(part);
            }
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // The document passed in, not the field, is what gets serialized into the SMIL part.
        SmilXmlSerializer.serialize(document, byteOut);
        PduPart part = new PduPart();

        // create the SMIL part
        part.setContentId("smil".getBytes());
        part.setContentLocation("smil.xml".getBytes());
        part.setContentType("application/smil".getBytes());
        part.setData(byteOut.toByteArray());
        pb.addPart(0, part);

        return pb;
    }

    private PduPart makePduPart(Context context, MediaModel media) throws MmsException {
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "makePduPart");
        }
        // Content location and content id are derived from the media src; see the two generate
        // methods below.
        PduPart part = new PduPart();
 
        part.setContentType(media.getContentType().getBytes());
        part.setFilename(media.getEncodedSrc().getBytes());
        part.setContentLocation(generateEncodedLocation(media).getBytes());
        part.setContentId(generateEncodedContentId(media).getBytes());

        // DRM media carry the DRM object's original URI and original data instead of the media
        // URI.
        if (media.isDrmProtected()) {
            DrmWrapper drm = media.getDrmObject();
            part.setDataUri(drm.getOriginalUri());
            part.setData(drm.getOriginalData());
        } else {
            // Types 2, 3 and 4 reference their data by URI only, types 5 and 6 are handled as
            // TextModel, and type 1 is inline text. Any other type yields a part with only its
            // header fields set.
            switch (media.getType()) {
                case 2:
                case 3:
                case 4:
                    part.setDataUri(media.getUri());
                    break;
               case 5:
               case 6:
                   Uri dataUri = media.getUri();
                   // Without a URI the text bytes are stored inline; with one, the part points at
                   // that URI. Both branches set the encoded location as the name and the text
                   // charset.
                   if(dataUri == null)
                   {
                        part.setData(((TextModel) media).getText().getBytes());
                        part.setCharset(((TextModel) media).getCharset());
                        part.setName(generateEncodedLocation(media).getBytes());
                   }
                   else 
                   {
                       part.setName(generateEncodedLocation(media).getBytes());
                       part.setCharset(((TextModel) media).getCharset());
                       part.setDataUri(media.getUri());
                   }
                   
                   break;
                case 1:
                    // text: an empty text produces no part
                    String text = ((TextModel) media).getText();
                    if (TextUtils.isEmpty(text)) {
                        // Null tells makePduBody to skip this media, so empty text adds no part.
                        return null;
                    }
                    part.setData(text.getBytes());
                    part.setCharset(((TextModel) media).getCharset());
                    break;
            }
        }
        return part;
    }

    private String generateEncodedLocation(MediaModel media) {
        // remove the "cid:" that was added during the parsing process.
        String location = media.getSrc();
        if (location.startsWith("cid:")) {
            location = location.substring("cid:".length());
        }
        // Example: src cid:img1 gives img1, which is then encoded; a src without the prefix is
        // only encoded.
        return StringUtils.getEncodedString(location);
    }

    private String generateEncodedContentId(MediaModel media) {
        String location = media.getSrc();
        if (location.startsWith("cid:")) {
            // remove the "cid:" that was added during the parsing process.
            location = location.substring("cid:".length());
        } else {
            // Example: photo.jpg gives photo, and cid:part1 gives part1. The dot index must be
            // above 0, so a name like .jpg keeps its leading dot, and a name without a dot is kept
            // whole.
            int extentionDot = location.lastIndexOf(".");
            if (extentionDot > 0) {
                // remove the file extension
                location = location.substring(0, extentionDot);
            }
        }
        return StringUtils.getEncodedString(location);
    }

    public int getSize() {
        int size = 0;
        // Each slide adds its text size plus its getSize, and each attachment adds its size.
        // Example: one slide with text 100 and getSize 500 plus an attachment of 200 gives 800.
        for (SlideModel slide : mSlides) {
            size += slide.getTextSize();
            size += slide.getSize();
        }
        for (MediaModel attachment : mAttachments) {
            size += attachment.getSize();
        }
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "getSize=" + size);
        }
        return size;
    }

    public int getTextSize() {
        int textSize = 0;
        for (SlideModel slide : mSlides) {
            textSize += slide.getTextSize();
        }
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "getTextSize=" + textSize);
        }
        return textSize;
    }

    public int getNonTextMediaSize() {
        // Continuing the getSize example, 800 minus text 100 gives 700.
        return getSize() - getTextSize();
    }

    public boolean addSlide(SlideModel slide) throws ContentRestrictionException {
        if (slide != null) {
            // This throws before any change, so a rejected slide is neither parented nor added.
            validateSize(slide);
            slide.setParent(this);
            if (mSlides.add(slide)) {
                // The new slide gets this model plus every current observer of the model, matching
                // what registerModelChangedObserverInDescendants gives existing slides.
                slide.registerModelChangedObserver(this);
                for (IModelChangedObserver observer : mModelChangedObservers) {
                    slide.registerModelChangedObserver(observer);
                }
                notifyModelChanged(true);
                return true;
            }
        }
        return false;
    }

    public void moveSlide(int sourcePosition, int destinationPosition) {
        // The destination index counts positions after the removal. Example: moving 0 to 2 in [A,
        // B, C] removes A to give [B, C], then inserts at 2 for [B, C, A]. A bad index throws from
        // the list.
        SlideModel slide = mSlides.remove(sourcePosition);
        if (slide != null) {
            mSlides.add(destinationPosition, slide);
            notifyModelChanged(true);
        }
    }

    public boolean addAttachment(MediaModel attachment) throws ContentRestrictionException {
        if (attachment != null) {
            // The attachment is checked against the text or non-text limit by its type before it
            // is added.
            validateSize(attachment.getType(), attachment.getSize());
            if (mAttachments.add(attachment)) {
                notifyModelChanged(true);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // Observers hear of the change before they are unregistered. With no slides no
        // notification is sent, even though attachments are cleared.
        if (mSlides.size() > 0) {
            notifyModelChanged(true);
        }
        unregisterAllModelChangedObservers();
        mSlides.clear();
        mAttachments.clear();
    }

    public int getSlideCount() {
        return mSlides.size();
    }

    public int getAttachmentsCount() {
        return mAttachments.size();
    }

    /**
     * Returns the image, else the video, else the audio of the only slide, and null when the model
     * is not a simple slideshow.
     */
    public MediaModel getSimpleSlide() {
        MediaModel model = null;
        if (hasSimpleSlideshow()) {
            SlideModel slide = getSlide(0);
            if (slide.hasImage()) {
                model = slide.getImage();
            } else if (slide.hasVideo()) {
                model = slide.getVideo();
            } else if (slide.hasAudio()) {
                model = slide.getAudio();
            }
        }
        return model;
    }

    public boolean hasSimpleSlideshow() {
        boolean result = false;
        if (getSlideCount() == 1) {
            SlideModel slide = getSlide(0);
            // A slide with none or exactly one of image, video and audio passes; with exactly two,
            // OR is true but XOR is false, so it fails.
            if (((slide.hasImage() || slide.hasVideo() || slide.hasAudio()) == (slide.hasImage()
                    ^ slide.hasVideo() ^ slide.hasAudio()))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the live list, so changes made through it bypass the size checks and change
     * notifications of the add and remove methods.
     */
    public List<MediaModel> getAttachments() {
        return mAttachments;
    }

    public List<SlideModel> getSlides() {
        return mSlides;
    }

    public SlideModel getSlide(int position) {
        SlideModel slide = null;
        try {
            // An invalid position is logged and yields null instead of throwing, unlike
            // getAttachment.
            slide = mSlides.get(position);
        } catch (IndexOutOfBoundsException e) {
            Logger.error("SmilModel",
                    "IndexOutOfBoundsException while trying to get a slide at the following position: "
                            + position);
        }
        return slide;
    }

    public MediaModel getAttachment(int position) {
        return mAttachments.get(position);
    }
    
    public SlideModel removeSlide(int position) {
        // Clearing the parent and observers stops the removed slide from reporting to this model
        // or its observers.
        SlideModel slide = mSlides.remove(position);
        if (slide != null) {
            slide.setParent(null);
            slide.unregisterAllModelChangedObservers();
            notifyModelChanged(true);
        }
        return slide;
    }

    public boolean removeAttachment(MediaModel attachment) {
        // Removal uses the list's equals-based lookup and notifies only when an element was
        // actually removed.
        boolean removed = mAttachments.remove(attachment);
        if (removed) {
            notifyModelChanged(true);
        }
        return removed;
    }

    public void removeAllSlides() {
        // This notifies even if the list was already empty.
        mSlides.clear();
        notifyModelChanged(true);
    }

    @Override
    protected void registerModelChangedObserverInDescendants(IModelChangedObserver observer) {
        // Regions, slides and attachments each receive the observer, so a change in any of them
        // reaches it.
        for (RegionModel region : mRegions.values()) {
            region.registerModelChangedObserver(observer);
        }
        for (SlideModel slide : mSlides) {
            slide.registerModelChangedObserver(observer);
        }
        for (MediaModel attachment : mAttachments) {
            attachment.registerModelChangedObserver(observer);
        }
    }

    @Override
    protected void unregisterModelChangedObserverInDescendants(IModelChangedObserver observer) {
        for (RegionModel region : mRegions.values()) {
            region.unregisterModelChangedObserver(observer);
        }
        for (SlideModel slide : mSlides) {
            slide.unregisterModelChangedObserver(observer);
        }
        for (MediaModel attachment : mAttachments) {
            attachment.unregisterModelChangedObserver(observer);
        }
    }

    @Override
    protected void unregisterAllModelChangedObserversInDescendants() {
        for (RegionModel region : mRegions.values()) {
            region.unregisterAllModelChangedObservers();
        }
        for (SlideModel slide : mSlides) {
            slide.unregisterAllModelChangedObservers();
        }
        for (MediaModel attachment : mAttachments) {
            attachment.unregisterAllModelChangedObservers();
        }
    }

    /**
     * This method should be called when the attachment is changed.
     * 
     * @param model The model that was changed.
     * @param dataChanged
     */
    @Override
    public void onModelChanged(Model model, boolean dataChanged) {
        // Any data change invalidates both caches, so the next toPduBody or getSmilDocument
        // rebuilds from the current model.
        if (dataChanged) {
            mDocumentCache = null;
            mPduBodyCache = null;
            // Regions of media in a changed slide are put into the map by id, replacing any entry
            // with the same id, so getRegions reflects them.
            if (model instanceof SlideModel) {
                for (MediaModel media : ((SlideModel) model).getMediaCollection()) {
                    RegionModel region = media.getRegion();
                    if (region != null) {
                        mRegions.put(region.getRegionId(), region);
                    }
                }
            }
        }
    }

    /**
     * Syncs the SmilModel and the Model with the message after it has been composed.
     * 
     * @param pb The message's PduBody.
     */
    public void sync(PduBody pb) {
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "sync");
        }
        // Each media is matched to a part whose content location equals its encoded src and takes
        // that part's data URI; media with no match keep their current URI.
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMediaCollection()) {
                PduPart part = pb.getPartByContentLocation(media.getEncodedSrc());
                if (part != null) {
                    media.setUri(part.getDataUri());
                }
            }
        }
        for (MediaModel media : mAttachments) {
            PduPart part = pb.getPartByContentLocation(media.getEncodedSrc());
            if (part != null) {
                media.setUri(part.getDataUri());
            }
        }
    }

    /**
     * Prepares the SmilModel and the Model for sending.
     */
    public void prepareToSend() {
        // Text is cloned only when there is exactly one slide; models with more slides are left
        // unchanged.
        if (getSlideCount() == 1) {
            TextModel text = getSlide(0).getText();
            if (text != null) {
                text.cloneText();
            }
        }
    }

    /**
     * @return The root layout information.
     */
    public RegionModel getRootLayout() {
        // Comes from the RegionModel default, not from mRegions or the parsed layout.
        return RegionModel.getDefaultRootRegion();
    }

    /**
     * @return A collection of region elements in the SMIL document. Each element corresponds to a
     *         region element in the presentation model.
     */
    public Collection<RegionModel> getRegions() {
        // A live view of the map values, so it changes as regions are added.
        return mRegions.values();
    }

    /**
     * @return The SMIL document of this model, built on first use.
     */
    public SMILDocument getSmilDocument() {
        // Built on demand and kept until onModelChanged clears it.
        if (mDocumentCache == null) {
            mDocumentCache = SmilHelper.getDocument(this);
        }

        return mDocumentCache;
    }

    /**
     * Clears all actions of the descendant models.
     */
    public void clearActions() {
        for (SlideModel slide : mSlides) {
            slide.clearActions();
        }
    }

    void validateSize(int mediaType, int addSize) throws ContentRestrictionException {
        // Checks the projected total, current size plus the addition, against the limits for the
        // creation mode. Example: current text 300 plus an added text of 200 checks 500.
        ContentRestriction crt = ContentRestrictionManager.getContentRestriction(mCreationMode);
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "validateSize. addedSize=" + addSize
                    + ", addedMediaType=" + mediaType);
        }
        // media type 1 is text
        if (mediaType == 1) {
            crt.checkTextSize(getTextSize() + addSize);
        } else {
            crt.checkNonTextMediaSize(getNonTextMediaSize() + addSize);
        }
    }

    private void validateSize(SlideModel slide) throws ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "validateSize, creationMode=" + mCreationMode);
        }
        // The text total and the non-text total are both checked, and either check may throw.
        ContentRestriction crt = ContentRestrictionManager.getContentRestriction(mCreationMode);
        crt.checkTextSize(getTextSize() + slide.getTextSize());
        crt.checkNonTextMediaSize(getNonTextMediaSize() + slide.getNonTextMediaSize());
    }

    /**
     * Checks if the msg size exceeds the limit. This is an if-then-warn statement, we do not
     * prevent the user from adding media items.
     * 
     * @return true if msg size exceeds the limit
     */
    public boolean exceedsMsgSizeLimit() {
        if (LOCAL_LOG) {
            Logger.verbose("SmilModel", "exceedsMsgSizeLimit");
        }
        boolean exceedsLimit = false;
        try {
            ContentRestriction crt = ContentRestrictionManager
                    .getContentRestriction(mCreationMode);
            // Only ExceedMessageSizeException counts as over the limit; other restriction
            // exceptions are logged and the method returns false.
            crt.checkTextSize(getTextSize());
            crt.checkNonTextMediaSize(getNonTextMediaSize());
        } catch (ExceedMessageSizeException e) {
            exceedsLimit = true;
        } catch (ContentRestrictionException e) {
            Logger.error("SmilModel", "Failed to check message size", e);
        }
        return exceedsLimit;
    }

    /**
     * saves all of model's media objects - slides and attachments.
     * 
     * @return the results
     */
    public List<SaveMediaCommand.SaveMediaResult> saveAllMedia() {
        List<SaveMediaCommand.SaveMediaResult> results = new ArrayList<SaveMediaCommand.SaveMediaResult>();

        // Slides decide which of their media to save; attachments are saved only when saveable,
        // with null and false as arguments.
        for (SlideModel slide : mSlides) {
            results.addAll(slide.saveAllMedia());
        }
        for (MediaModel attachment : mAttachments) {
            if (attachment.isSaveable()) {
                results.add(attachment.save(null, false));
            }
        }

        return results;
    }

    public boolean isForwardable() {
        boolean result = false;
        // Returns false at the first slide or attachment that is not forwardable, so an empty
        // model returns true.
        for (SlideModel slide : mSlides) {
            if (!slide.isForwardable()) {
                return result;
            }
        }
        for (MediaModel attachment : mAttachments) {
            if (!attachment.isForwardable()) {
                return result;
            }
        }
        return true;
    }
    /**
     * determines whether any media in this model can be saved.
     * 
     * @return boolean
     */
    public boolean isSaveable() {
        // Returns true as soon as any slide or attachment is saveable, and false for an empty
        // model.
        for (SlideModel slide : mSlides) {
            if (slide.isSaveable()) {
                return true;
            }
        }
        for (MediaModel attachment : mAttachments) {
            if (attachment.isSaveable()) {
                return true;
            }
        }

        return false;
    }

    public static void cleanupDRMStorage(Context context) {
        DrmUtils.cleanupStorage(context);
    }

    public int size() {
        // Guards against a null slide list by returning 0.
        return mSlides == null ? 0 : mSlides.size();
    }
}
