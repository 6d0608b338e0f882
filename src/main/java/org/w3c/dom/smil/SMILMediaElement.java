/*
 * Declares a SMIL media object as a timed element that also has an id. It inherits begin, end,
 * duration and playback control from ElementTime, and adds its descriptive and source attributes,
 * each as a String getter paired with a setter that may throw DOMException.
 */
package org.w3c.dom.smil;

import org.w3c.dom.DOMException;

/**
 * W3C SMIL DOM: a media object element (text, img, audio, video, ref ...).
 */
public interface SMILMediaElement extends ElementTime, SMILElement {
    public String getAbstractAttr();
    public void setAbstractAttr(String abstractAttr) throws DOMException;

    public String getAlt();
    public void setAlt(String alt) throws DOMException;

    public String getAuthor();
    public void setAuthor(String author) throws DOMException;

    public String getClipBegin();
    public void setClipBegin(String clipBegin) throws DOMException;

    public String getClipEnd();
    public void setClipEnd(String clipEnd) throws DOMException;

    public String getCopyright();
    public void setCopyright(String copyright) throws DOMException;

    public String getLongdesc();
    public void setLongdesc(String longdesc) throws DOMException;

    public String getPort();
    public void setPort(String port) throws DOMException;

    public String getReadIndex();
    public void setReadIndex(String readIndex) throws DOMException;

    public String getRtpformat();
    public void setRtpformat(String rtpformat) throws DOMException;

    /**
     * The source of the media object as a String; nothing here parses or resolves it.
     */
    public String getSrc();
    public void setSrc(String src) throws DOMException;

    public String getStripRepeat();
    public void setStripRepeat(String stripRepeat) throws DOMException;

    public String getTitle();
    public void setTitle(String title) throws DOMException;

    public String getTransport();
    public void setTransport(String transport) throws DOMException;

    /**
     * The media type as a String, kept apart from the element's tag name.
     */
    public String getType();
    public void setType(String type) throws DOMException;
}
