/*
 * Tests share the static state that setUp builds once. That state is the server, two registered
 * clients, and a second server with one client connected through SharedMemory. takeRemote is how
 * every test reads what the server put into that second server's queue, and each test that causes
 * such a message takes it off. Because sends block until a reply or a timeout, a test that must
 * answer a send runs the sender on another thread. It then answers through mem.PostMessage, using
 * the request's ID.
 */
package com.misanix.messagesystem;

import static org.junit.Assert.*;

import com.misanix.util.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * One MessageServer life cycle (this class runs in a JVM of its own): local delivery between two
 * registered clients, and sends and posts to a client of another server through the shared memory,
 * the test playing that server through SharedMemory's public methods.
 */
public class MessageServerTest
{
    /**
     * Answers every send with a post back to the sender that carries "re:" plus the request's
     * text. Incoming posts are queued, so tests can wait on them with a timeout instead of
     * sleeping.
     */
    static class Client extends AbstractClient
    {
        final LinkedBlockingQueue<BasicMessage> posts = new LinkedBlockingQueue<BasicMessage>();

        Client(String name)
        {
            super(name);
        }

        public BasicMessage onSendMessage(BasicMessage msg)
        {
            BasicMessage reply = new BasicMessage(msg.getDestination(), msg.getSource(), false);
            reply.setStringData("re:" + msg.readString());
            return reply;
        }

        public void onPostMessage(BasicMessage msg)
        {
            posts.add(msg);
        }
    }

    private static Client alpha, beta;
    private static SharedMemory mem;
    /**
     * Indices handed out by the shared memory for the simulated server and its client, cast to
     * byte to fit the message source and destination fields.
     */
    private static byte remoteServer, remoteClient;

    @BeforeClass
    public static void setUp()
    {
        MessageServer.create();
        alpha = new Client("alpha");
        beta = new Client("beta");
        assertTrue(alpha.register());
        assertTrue(beta.register());
        mem = SharedMemory.instance();
        // The test itself becomes a second server named RemoteSrv with one client named remote,
        // which is the name text() resolves for remote destinations.
        remoteServer = (byte) mem.ConnectServer("RemoteSrv");
        remoteClient = (byte) mem.ConnectClient("remote", remoteServer);
        // setUp stops here unless both indices are zero or more.
        assertTrue(remoteServer >= 0 && remoteClient >= 0);
    }

    private static BasicMessage text(Client from, String to, boolean send, String text)
    {
        // The destination is looked up by name through the server, so the same helper serves both
        // the local clients and the remote one.
        BasicMessage msg = new BasicMessage((byte) from.getID(), MessageServer.instance().getClientID(to), send);
        msg.setStringData(text);
        return msg;
    }

    /** Takes the next message from the remote server's queue, waiting up to five seconds. */
    private static BasicMessage takeRemote() throws InterruptedException
    {
        // Polls at 50 ms steps, at most 100 of them, and asserts that a message is there before
        // calling GetMessage. A missing message therefore fails here, not inside GetMessage.
        for (int i = 0; i < 100 && mem.GetMsgCountNative(remoteServer) == 0; i++)
        {
            Thread.sleep(50);
        }
        assertTrue(mem.GetMsgCountNative(remoteServer) > 0);
        return mem.GetMessage(remoteServer);
    }

    @Test
    public void localSendAndPost() throws Exception
    {
        // The send returns beta's reply directly: "hello" comes back as "re:hello" within the 1000
        // ms limit.
        BasicMessage reply = alpha.sendMessage(text(alpha, "beta", true, "hello"), 1000);
        assertEquals("re:hello", reply.readString());

        // A post makes sendMessage return null at once. The test waits up to a second on beta's
        // queue for the delivered post.
        assertNull(alpha.sendMessage(text(alpha, "beta", false, "note")));
        assertEquals("note", beta.posts.poll(1, TimeUnit.SECONDS).readString());
        assertTrue(MessageServer.instance().isLocalClient("beta"));
        assertFalse(MessageServer.instance().isLocalClient("remote"));
    }

    @Test
    public void sendToAnotherServerGetsItsReply() throws Exception
    {
        final BasicMessage[] reply = new BasicMessage[1];
        // sendMessage blocks until the reply arrives, so it runs on another thread while the test
        // plays the remote server below.
        Thread sender = new Thread(() -> reply[0] = alpha.sendMessage(text(alpha, "remote", true, "ping"), 5000));
        sender.start();

        BasicMessage request = takeRemote();
        assertEquals("ping", request.readString());
        assertEquals(alpha.getID(), request.getSource());
        assertTrue(request.isSendMessage());
        // While it waits, the send counts as one pending send; the count must drop back to 0 once
        // the matching reply arrives.
        assertEquals(1, MessageServer.instance().getSendMessageCount());

        BasicMessage answer = new BasicMessage(remoteClient, request.getSource(), false);
        // The answer carries the request's ID, which is what lets the server match it to the
        // waiting send.
        answer.setID(request.getID());
        answer.setStringData("pong");
        assertEquals(SharedMemory.MCN_SHM2_OK, mem.PostMessage(answer));
        sender.join(5000);
        assertEquals("pong", reply[0].readString());
        assertEquals(0, MessageServer.instance().getSendMessageCount());
    }

    @Test
    public void postToAnotherServer() throws Exception
    {
        assertNull(alpha.sendMessage(text(alpha, "remote", false, "fyi")));
        BasicMessage posted = takeRemote();
        assertFalse(posted.isSendMessage());
        assertEquals("fyi", posted.readString());
    }

    @Test
    public void remoteSendToLocalClientIsAnsweredByTheDispatcher() throws Exception
    {
        // Here the remote side sends to beta. The ID comes from GetMessageIDNative, and beta's
        // reply must come back to the remote server's queue under that same ID.
        BasicMessage request = new BasicMessage(remoteClient, (byte) beta.getID(), true);
        request.setID(mem.GetMessageIDNative());
        request.setStringData("from afar");
        assertEquals(SharedMemory.MCN_SHM2_OK, mem.PostMessage(request));

        BasicMessage reply = takeRemote();
        assertEquals(request.getID(), reply.getID());
        assertEquals("re:from afar", reply.readString());
    }

    @Test
    public void dispatcherAnswersASendToAnUnknownClientWithItsErrorText() throws Exception
    {
        LinkedBlockingQueue<BasicMessage> queue = new LinkedBlockingQueue<BasicMessage>();
        // This dispatcher reads only its own queue, so the request reaches it without passing
        // through the shared memory. ID 99 belongs to no registered client, and the error reply
        // still arrives in the remote server's queue.
        MessageDispatcher dispatcher = new MessageDispatcher(queue);
        BasicMessage request = new BasicMessage(remoteClient, (byte) 99, true);
        request.setID(mem.GetMessageIDNative());
        queue.add(request);

        BasicMessage reply = takeRemote();
        assertEquals(BasicMessage.ERROR_MSG, reply.getType());
        assertTrue(reply.isErrorMessage());
        assertEquals(request.getID(), reply.getID());
        assertEquals("Server 'JavaMsgSrv' cannot find client with ID= '99", reply.readString());
        dispatcher.stopDispatcher();
    }

    @Test
    public void stoppedDispatcherStillDeliversWhatIsQueued() throws Exception
    {
        final java.util.concurrent.atomic.AtomicBoolean released = new java.util.concurrent.atomic.AtomicBoolean();
        final LinkedBlockingQueue<BasicMessage> seen = new LinkedBlockingQueue<BasicMessage>();
        // onPostMessage spins until it is released, so all three posts are still queued or in
        // progress when stopDispatcher is called.
        Client slow = new Client("slow")
        {
            public void onPostMessage(BasicMessage msg)
            {
                while (!released.get())
                {
                    Thread.onSpinWait();
                }
                seen.add(msg);
            }
        };
        assertTrue(slow.register());
        LinkedBlockingQueue<BasicMessage> queue = new LinkedBlockingQueue<BasicMessage>();
        final MessageDispatcher dispatcher = new MessageDispatcher(queue);
        for (int i = 0; i < 3; i++)
        {
            queue.add(new BasicMessage((byte) alpha.getID(), (byte) slow.getID(), false));
        }
        // stopDispatcher runs on its own thread because the test expects it to wait for the queued
        // posts. The release after 300 ms lets them finish, and join waits up to 15 s.
        Thread stopper = new Thread(dispatcher::stopDispatcher);
        stopper.start();
        Thread.sleep(300);
        released.set(true);
        stopper.join(15000);
        // All three posts must have been delivered, even though the stop was requested before any
        // of them finished.
        assertEquals(3, seen.size());
        // The test expects unregister to report false for this client.
        assertTrue(slow.unregister() == false);
    }

    @Test
    public void sendWithoutReplyTimesOut() throws Exception
    {
        // Nobody answers, so after 300 ms the send returns an error message naming the peer rather
        // than null. takeRemote then removes the unanswered request from the remote queue.
        BasicMessage reply = alpha.sendMessage(text(alpha, "remote", true, "anyone?"), 300);
        takeRemote();
        // The position is reset before the text is read back.
        reply.resetPosition();
        assertEquals(BasicMessage.ERROR_MSG, reply.getType());
        assertEquals("Timed out: No reply from remote", reply.readString());
        // The timed-out send must no longer count as pending.
        assertEquals(0, MessageServer.instance().getSendMessageCount());

        final boolean[] interrupted = new boolean[1];
        Thread sender = new Thread(() -> {
            // With a timeout of 0 the call is still waiting when the test interrupts it. The
            // thread's interrupt flag must still be set after sendMessage returns.
            alpha.sendMessage(text(alpha, "remote", true, "wait"), 0);
            interrupted[0] = Thread.currentThread().isInterrupted();
        });
        sender.start();
        takeRemote();
        sender.interrupt();
        sender.join(5000);
        assertTrue(interrupted[0]);
    }

    @Test
    public void xmlMessagesRoundTripWithTheDestinationResolvedByName() throws Exception
    {
        // parseString yields an element, so the message is built from that element's owner
        // document. Its destination attribute names beta, and the constructor must resolve it to
        // beta's ID.
        Document doc = XmlUtils.parseString("<cmd destination=\"beta\" mode=\"fast\"><arg n=\"1\">x</arg></cmd>")
                .getOwnerDocument();
        XMLMessage text = new XMLMessage(alpha, doc, true);
        assertEquals(beta.getID(), text.getDestination());
        // The text form has its position reset before readXMLData is called, while the binary form
        // below is read without a reset.
        text.resetPosition();
        assertEquals("x", XmlUtils.getFirstValuebyPath(text.readXMLData().getDocumentElement(), "arg"));

        XMLMessageBinary binary = new XMLMessageBinary(alpha, doc, false);
        assertEquals(beta.getID(), binary.getDestination());
        Document back = binary.readXMLData();
        assertEquals("fast", back.getDocumentElement().getAttribute("mode"));
        assertEquals("1", XmlUtils.getFirstElementByTagName(back.getDocumentElement(), "arg", true, false).getAttribute("n"));
    }

    @Test
    public void errorsInsideTheLockSetTheErrorFlagAndTheWatchdogIsKept()
    {
        // An empty queue fails GetHeadNative inside the shared-memory lock; the logged error sets
        // the sys-app error flag through the same lock on the same thread.
        BasicMessage none = mem.GetMessage(remoteServer);
        // GetMessage on the empty remote queue returns an error message that carries the failed
        // status text; it does not throw.
        assertEquals(BasicMessage.ERROR_MSG, none.getType());
        assertEquals("GetHeadNative failed with status code: MCN_SHM2_ERROR", none.readString());

        final List<String> debug = new ArrayList<String>();
        // A capturing appender at DEBUG on SharedMemory's logger records the rendered messages, so
        // the test can look for the watchdog line.
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(SharedMemory.class.getName());
        logger.setLevel(org.apache.log4j.Level.DEBUG);
        logger.addAppender(new org.apache.log4j.AppenderSkeleton()
        {
            protected void append(org.apache.log4j.spi.LoggingEvent event)
            {
                debug.add(event.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        mem.setWatchDog(7);
        // The list of captured messages becomes the failure text, so a failing run shows what was
        // actually logged.
        assertTrue(debug.toString(), debug.contains("Verifying watchdog value: 7"));
    }

    @Test
    public void secretKeyIsSharedBySharedMemoryInstances()
    {
        byte[] first = mem.getSecretKey();
        // Replacing the singleton must not change the key: the new instance must report the same
        // bytes as the old one.
        SharedMemory.deleteInstance();
        SharedMemory.createInstance();
        assertArrayEquals(first, SharedMemory.instance().getSecretKey());
        assertFalse(java.util.Arrays.equals(new byte[16], first));
    }
}
