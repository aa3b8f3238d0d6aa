/*
 * Stand-in for the phone's SMS service. MicroEmulator's Connector opens a URL "x://..." through
 * a class org.microemu.cldc.x.Connection; this one serves "sms://<number>" as a WMA
 * MessageConnection whose send hands the message to the phone's outbox: it is printed on the
 * console and kept in the list SENT, one "<number>: <text>" a message. Nothing is received.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
  /** The messages sent, oldest first. */
  public static final List<String> SENT = Collections.synchronizedList(new LinkedList<String>());

  private String address;

  public javax.microedition.io.Connection open(String name) throws IOException {
    Connection c = new Connection();
    c.address = name;
    return c;
  }

  public Message newMessage(String type) {
    return newMessage(type, address);
  }

  public Message newMessage(String type, String to) {
    if (!TEXT_MESSAGE.equals(type))
      throw new IllegalArgumentException("only text messages: " + type);
    Text m = new Text();
    m.setAddress(to);
    return m;
  }

  public int numberOfSegments(Message message) {
    return 1;
  }

  public Message receive() throws IOException {
    throw new IOException("this phone receives no messages");
  }

  public void send(Message message) throws IOException {
    String number = message.getAddress().substring("sms://".length());
    String sent = number + ": " + ((TextMessage) message).getPayloadText();
    SENT.add(sent);
    System.out.println("SMS sent to " + sent);
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
  }

  private static final class Text implements TextMessage {
    private String address, text;
    private final Date timestamp = new Date();

    public String getAddress() {
      return address;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public Date getTimestamp() {
      return timestamp;
    }

    public String getPayloadText() {
      return text;
    }

    public void setPayloadText(String text) {
      this.text = text;
    }
  }
}
