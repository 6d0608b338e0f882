/*
 * Runs HttpUtils against a local MmscServer. Each test composes an m-send-req PDU or names a
 * content location, sends or fetches it over HTTP, and parses the reply with PduParser. After each
 * transfer the tests also read shouldAbort, whose boolean picks the direction as the calls pair
 * them: true after the POST, false after a GET. Each test gets a fresh server, which tearDown
 * stops.
 */
package com.motorola.messaging.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.motorola.messaging.pdu.CharacterSets;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduComposer;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.PduParser;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.pdu.SendConf;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.settings.CustomerManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.stubs.MmscServer;

import org.apache.http.HttpException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private Context mContext;
    private MmscServer mMmsc;
    private HttpUtils mHttp;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The same order, CustomerManager before MessageSettings, as in MessageSettingsTest.
        CustomerManager.init(mContext);
        MessageSettings.init(mContext);
        // start() returns the server itself, so the field holds a running server; tearDown stops
        // it after each test, pass or fail.
        mMmsc = new MmscServer().start();
        mHttp = new HttpUtils(mContext, null);
    }

    @After
    public void tearDown() {
        mMmsc.stop();
    }

    /**
     * Builds a SendReq with one recipient and one UTF-8 text/plain part, composed into the bytes
     * that are posted to the MMSC.
     */
    private byte[] makeSendReq(String text) {
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] { "+15551234" }));
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setContentLocation("text_0.txt".getBytes());
        part.setContentId("<text_0>".getBytes());
        part.setData(text.getBytes(StandardCharsets.UTF_8));
        PduBody body = new PduBody();
        body.addPart(part);
        req.setBody(body);
        return new PduComposer(mContext, req).make();
    }

    /**
     * Jobs: an MMS is POSTed to the MMSC and its m-send-conf comes back; a received message is
     * fetched by GET from its content location. Both transfers are complete, so neither
     * direction can be aborted any more.
     */
    @Test
    public void postGivesSendConfAndGetFetchesTheMessage() throws Exception {
        byte[] sendReq = makeSendReq("Hello");

        // The trailing false, null, -1 mean no proxy; the proxy test passes true with a host and
        // port in their place.
        byte[] response = mHttp.httpConnection(-1L, null, mMmsc.getUrl(), sendReq,
                HttpUtils.HTTP_POST_METHOD, null, false, null, -1);

        // The server records each POST by message type; its raw body must equal the composed
        // bytes, so HttpUtils posts the PDU unchanged.
        MmscServer.Post post = mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_SEND_REQ).get(0);
        assertArrayEquals(sendReq, post.body);
        SendConf conf = (SendConf) new PduParser(response).parse();
        assertEquals(PduHeaders.RESPONSE_STATUS_OK, conf.getResponseStatus());
        // The conf must carry the transaction id of the request the server parsed and the message
        // id it assigned to that post.
        assertArrayEquals(((SendReq) post.pdu).getTransactionId(), conf.getTransactionId());
        assertEquals(post.messageId, new String(conf.getMessageId()));
        assertFalse(mHttp.shouldAbort(true));

        // The GET uses the content location the server gave the posted message, so this fetches
        // that same MMS back.
        byte[] retrieved = mHttp.httpConnection(-1L, null, post.contentLocation, null,
                HttpUtils.HTTP_GET_METHOD, null, false, null, -1);

        RetrieveConf message = (RetrieveConf) new PduParser(retrieved).parse();
        assertEquals(post.messageId, new String(message.getMessageId()));
        assertEquals("Hello", new String(message.getBody().getPart(0).getData(),
                StandardCharsets.UTF_8));
        assertFalse(mHttp.shouldAbort(false));
    }

    /**
     * With a proxy set the request goes to the proxy, whatever host the URL names.
     */
    @Test
    public void proxySetSendsThroughTheProxy() throws Exception {
        byte[] response = mHttp.httpConnection(-1L, null, "http://mmsc.invalid/mms",
                makeSendReq("Hi"), HttpUtils.HTTP_POST_METHOD, null, true, "127.0.0.1",
                mMmsc.getPort());

        assertTrue(new PduParser(response).parse() instanceof SendConf);
        // Exactly one POST reached the server: the one sent through the proxy.
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_SEND_REQ).size());
    }

    /**
     * A non-2xx answer is an HttpException whose text is the one MTTransaction matches for a
     * message the MMSC no longer has; nothing was received, so the download can still be aborted.
     */
    @Test
    public void non2xxAnswerThrowsHttpExceptionWithTheStatus() throws Exception {
        try {
            // The server has no message at this path and answers 404.
            mHttp.httpConnection(-1L, null, mMmsc.getUrl() + "/msg/unknown", null,
                    HttpUtils.HTTP_GET_METHOD, null, false, null, -1);
            fail("no HttpException");
        } catch (HttpException e) {
            // Comparing toString checks both the exception class and that the message is the bare
            // status code.
            assertEquals("org.apache.http.HttpException: 404", e.toString());
        }
        // Unlike after the successful GET above, the failed fetch leaves the download abortable.
        assertTrue(mHttp.shouldAbort(false));
    }
}
