// The library's one short example: a client of the MessageServer with a window built by
// GUICreateHelp. Start two of them, e.g. "alpha beta" and "beta alpha" (see the README); each sends
// the field's text to its peer through the shared memory, and the peer replies.
import com.misanix.messagesystem.AbstractClient;
import com.misanix.messagesystem.BasicMessage;
import com.misanix.messagesystem.MessageServer;
import com.misanix.util.GUICreateHelp;
import com.misanix.util.gui.NiftyTable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

public class Chat
{
    /**
     * Needs two arguments, this client's name and the peer's name. With fewer, reading args[1]
     * throws before anything is set up.
     */
    public static void main(String[] args)
    {
        // Gives log4j a console appender and raises the root level to WARN, so only warnings and
        // errors from the library are printed.
        org.apache.log4j.BasicConfigurator.configure();
        org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
        String name = args[0], peer = args[1];
        DefaultTableModel messages = new DefaultTableModel(new Object[] { "From", "To", "Text" }, 0);

        // The server must exist before the client is built and registered, because the callbacks
        // and the send button look up names and IDs through MessageServer.instance().
        MessageServer.create();
        AbstractClient client = new AbstractClient(name)
        {
            public BasicMessage onSendMessage(BasicMessage msg)
            {
                String text = msg.readString();
                show(messages, MessageServer.instance().getClientName(msg.getSource()), name, text);
                // The reply goes back the way the request came: its source is the request's
                // destination, its destination is the request's source, and it is a post, not a
                // send.
                BasicMessage reply = new BasicMessage(msg.getDestination(), msg.getSource(), false);
                reply.setStringData("got: " + text);
                return reply;
            }

            public void onPostMessage(BasicMessage msg)
            {
                show(messages, MessageServer.instance().getClientName(msg.getSource()), name, msg.readString());
            }
        };
        // Without registration the client has no ID to send from, so the program exits with status
        // 1.
        if (!client.register())
        {
            System.err.println("Cannot register " + name);
            System.exit(1);
        }

        JTextField field = new JTextField(20);
        JButton send = new JButton("Send");
        send.addActionListener(e -> {
            BasicMessage msg = new BasicMessage((byte) client.getID(), MessageServer.instance().getClientID(peer), true);
            msg.setStringData(field.getText());
            show(messages, name, peer, field.getText());
            // sendMessage waits up to 5000 ms for the peer's reply, so it runs on its own thread
            // and leaves the event thread free. The reply's text is shown as coming from the peer.
            new Thread(() -> show(messages, peer, name, client.sendMessage(msg, 5000).readString())).start();
        });
        JScrollPane table = GUICreateHelp.setFixedSize(new JScrollPane(new NiftyTable(3, messages)), 480, 300);
        JComponent content = GUICreateHelp.makeVAP(new JComponent[] { table,
                GUICreateHelp.makeHAP(new JComponent[] { field, send }, 5) }, 5);
        JFrame frame = new JFrame(name);
        frame.add(GUICreateHelp.createMainGroupTitlePanel(name + " to " + peer, content));
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosed(java.awt.event.WindowEvent e)
            {
                // The client is unregistered before the JVM is ended.
                client.unregister();
                System.exit(0);
            }
        });
        frame.setSize(520, 420);
        frame.setVisible(true);
    }

    private static void show(DefaultTableModel messages, String from, String to, String text)
    {
        // Rows are added through invokeLater because callers include the client callbacks and the
        // sender thread, while the table reads this model on the event thread.
        SwingUtilities.invokeLater(() -> messages.addRow(new Object[] { from, to, text }));
    }
}
