/*
 * Represents a media element whose playback controls become SMIL events dispatched through the
 * owner document. Its timing lives in mElementTime, an anonymous ElementTimeImpl subclass that
 * keeps the timing properties but replaces begin, end, pause, resume and seek with event dispatch.
 * Each ElementTime method of the element forwards to that object. SmilPlayer reads mElementTime
 * directly (begin offset, active duration, fill) to place the media on its timeline, then calls
 * the element's controls as the timeline reaches them. The remaining accessors map one to one onto
 * attributes.
 */
package com.motorola.messaging.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.TimeList;

/**
 * A media element (text, img, audio, video, ref). Beginning, ending, pausing, resuming and
 * seeking it dispatch "SmilMediaStart", "SmilMediaEnd", "SmilMediaPause", "SmilMediaStart" and
 * "SmilMediaSeek" on it.
 */
public class SmilMediaElementImpl extends SmilElementImpl implements SMILMediaElement {
    /**
     * Resume also sends this type, so a listener cannot tell a resume from a first start by the
     * event type alone.
     */
    public static final String SMIL_MEDIA_START_EVENT = "SmilMediaStart";
    public static final String SMIL_MEDIA_END_EVENT = "SmilMediaEnd";
    public static final String SMIL_MEDIA_PAUSE_EVENT = "SmilMediaPause";
    /**
     * The seek event carries the target position as an int of milliseconds.
     */
    public static final String SMIL_MEDIA_SEEK_EVENT = "SmilMediaSeek";

    /**
     * Package-visible so SmilPlayer can read the begin offset, active duration and fill from the
     * same object whose controls dispatch the events.
     */
    final ElementTimeImpl mElementTime;

    SmilMediaElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
        // Built in the constructor, before any delegating method below can run, so the field is
        // never null once the element exists.
        mElementTime = new ElementTimeImpl(this) {
            public boolean beginElement() {
                dispatch(SMIL_MEDIA_START_EVENT, 0);
                // Reports success unconditionally, whatever the listeners do with the event.
                return true;
            }

            public boolean endElement() {
                dispatch(SMIL_MEDIA_END_EVENT, 0);
                return true;
            }

            public void pauseElement() {
                dispatch(SMIL_MEDIA_PAUSE_EVENT, 0);
            }

            public void resumeElement() {
                // A resume is dispatched exactly like a begin; there is no separate resume event.
                dispatch(SMIL_MEDIA_START_EVENT, 0);
            }

            /**
             * @param seekTo position in the media, in milliseconds
             */
            public void seekElement(float seekTo) {
                // The cast truncates toward zero: seekTo 1500.9 dispatches 1500, NaN dispatches 0,
                // and values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
                dispatch(SMIL_MEDIA_SEEK_EVENT, (int) seekTo);
            }
        };
    }

    /**
     * Every control goes through here. The cast relies on the owner document being a
     * SmilDocumentImpl, the type the constructor takes.
     */
    private void dispatch(String type, int seekTo) {
        ((SmilDocumentImpl) getOwnerDocument()).dispatchSmilEvent(this, type, seekTo);
    }

    /**
     * Each accessor from here reads or writes the attribute of the same name, with no parsing or
     * validation.
     */
    public String getAbstractAttr() {
        return getAttribute("abstract");
    }

    public void setAbstractAttr(String abstractAttr) throws DOMException {
        setAttribute("abstract", abstractAttr);
    }

    public String getAlt() {
        return getAttribute("alt");
    }

    public void setAlt(String alt) throws DOMException {
        setAttribute("alt", alt);
    }

    public String getAuthor() {
        return getAttribute("author");
    }

    public void setAuthor(String author) throws DOMException {
        setAttribute("author", author);
    }

    public String getClipBegin() {
        return getAttribute("clipBegin");
    }

    public void setClipBegin(String clipBegin) throws DOMException {
        setAttribute("clipBegin", clipBegin);
    }

    public String getClipEnd() {
        return getAttribute("clipEnd");
    }

    public void setClipEnd(String clipEnd) throws DOMException {
        setAttribute("clipEnd", clipEnd);
    }

    public String getCopyright() {
        return getAttribute("copyright");
    }

    public void setCopyright(String copyright) throws DOMException {
        setAttribute("copyright", copyright);
    }

    public String getLongdesc() {
        return getAttribute("longdesc");
    }

    public void setLongdesc(String longdesc) throws DOMException {
        setAttribute("longdesc", longdesc);
    }

    public String getPort() {
        return getAttribute("port");
    }

    public void setPort(String port) throws DOMException {
        setAttribute("port", port);
    }

    public String getReadIndex() {
        return getAttribute("readIndex");
    }

    public void setReadIndex(String readIndex) throws DOMException {
        setAttribute("readIndex", readIndex);
    }

    public String getRtpformat() {
        return getAttribute("rtpformat");
    }

    public void setRtpformat(String rtpformat) throws DOMException {
        setAttribute("rtpformat", rtpformat);
    }

    public String getSrc() {
        return getAttribute("src");
    }

    public void setSrc(String src) throws DOMException {
        setAttribute("src", src);
    }

    public String getStripRepeat() {
        return getAttribute("stripRepeat");
    }

    public void setStripRepeat(String stripRepeat) throws DOMException {
        setAttribute("stripRepeat", stripRepeat);
    }

    public String getTitle() {
        return getAttribute("title");
    }

    public void setTitle(String title) throws DOMException {
        setAttribute("title", title);
    }

    public String getTransport() {
        return getAttribute("transport");
    }

    public void setTransport(String transport) throws DOMException {
        setAttribute("transport", transport);
    }

    public String getType() {
        return getAttribute("type");
    }

    public void setType(String type) throws DOMException {
        setAttribute("type", type);
    }

    /**
     * The timing properties delegate to mElementTime, so values set here are the ones SmilPlayer
     * reads when it builds its timeline.
     */
    public TimeList getBegin() {
        return mElementTime.getBegin();
    }

    public void setBegin(TimeList begin) throws DOMException {
        mElementTime.setBegin(begin);
    }

    public TimeList getEnd() {
        return mElementTime.getEnd();
    }

    public void setEnd(TimeList end) throws DOMException {
        mElementTime.setEnd(end);
    }

    public float getDur() {
        return mElementTime.getDur();
    }

    public void setDur(float dur) throws DOMException {
        mElementTime.setDur(dur);
    }

    public short getRestart() {
        return mElementTime.getRestart();
    }

    public void setRestart(short restart) throws DOMException {
        mElementTime.setRestart(restart);
    }

    public short getFill() {
        return mElementTime.getFill();
    }

    public void setFill(short fill) throws DOMException {
        mElementTime.setFill(fill);
    }

    public float getRepeatCount() {
        return mElementTime.getRepeatCount();
    }

    public void setRepeatCount(float repeatCount) throws DOMException {
        mElementTime.setRepeatCount(repeatCount);
    }

    public float getRepeatDur() {
        return mElementTime.getRepeatDur();
    }

    public void setRepeatDur(float repeatDur) throws DOMException {
        mElementTime.setRepeatDur(repeatDur);
    }

    /**
     * These reach the overrides above, which never call the superclass, so controlling the element
     * only dispatches events.
     */
    public boolean beginElement() {
        return mElementTime.beginElement();
    }

    public boolean endElement() {
        return mElementTime.endElement();
    }

    public void pauseElement() {
        mElementTime.pauseElement();
    }

    public void resumeElement() {
        mElementTime.resumeElement();
    }

    public void seekElement(float seekTo) {
        mElementTime.seekElement(seekTo);
    }
}
