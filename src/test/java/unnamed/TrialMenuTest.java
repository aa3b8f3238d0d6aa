/*
 * Runs the trial edition's menus in name order, so e_ runs before f_ despite their order in the
 * file. A single MIDlet is started under the class name Startup, with HTTP routed through an
 * HttpStandIn server. A MicroEmulator message listener records each URL the MIDlet asks the device
 * to open, and Connection.SENT supplies the SMS messages. The tests walk the purchase screens,
 * refuse a wrong key and an auto-activation, then open the links and send an SMS and an email.
 * Each test ends on the PLAYBOX list where the next one begins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;

import standin.HttpStandIn;

/** The trial edition's menus, one user's session behind the trial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialMenuTest {
  /** The URLs the MIDlet asked the phone to open. */
  private static final List<String> opened = new Vector<String>();

  @BeforeClass
  public static void start() throws Exception {
    // Nothing in this class stops the server, so it serves every test.
    HttpStandIn server = new HttpStandIn(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
    Message.addListener((level, title, text, thrown) -> {
      if (text.startsWith("MIDlet requests that the device handle the following URL: "))
        opened.add(text.substring(text.indexOf(": ") + 2));
    });
    // Startup here is the default-package class, not the unnamed.Startup the game tests run.
    Phone.start("Startup");
    Phone.awaitTitle("PLAYBOX");
  }

  /**
   * Joins the current List's items with '|' so a whole menu compares as one string.
   */
  private static String items() {
    javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) Phone.current();
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < l.size(); i++)
      s.append(i == 0 ? "" : "|").append(l.getString(i));
    return s.toString();
  }

  @Test
  public void a_theTrialMenu() throws Exception {
    assertEquals("Play Trial|Purchase Game|Rate It [link]|Tell-A-Friend|More Free Games|Premium Games|"
        + "Cool Stuff [link]|Latest Version? [link]|Exit", items());
  }

  @Test
  public void b_thePurchaseScreens() throws Exception {
    Phone.pick("Purchase Game");
    Phone.awaitTitle("BUY GAME");
    assertEquals("Pay On Phone [link]|Pay Online|Activate (after payment)|Payment Help|Back", items());
    Phone.pick("Pay On Phone [link]");
    // The pay-on-phone link is the first URL the listener records.
    Phone.await("the shop's link", 5, () -> opened.size() == 1);
    assertTrue(opened.get(0).startsWith("http://www.vendor.example/wap/buy.html?referrer_inst_id=4043&kuid="));
    Phone.pick("Payment Help");
    // Payment Help shows an Alert, and its OK returns to the buy list.
    Phone.await("the help", 5, () -> Phone.current() instanceof Alert);
    assertTrue(Phone.text().startsWith("Payment or activation problems?"));
    Phone.soft("OK");
    Phone.awaitTitle("BUY GAME");
    Phone.pick("Pay Online");
    Phone.awaitTitle("PAY ONLINE");
    // The pay-online text carries the code 4043-01, and its OK leads on to key entry rather than
    // back.
    assertTrue(Phone.text().contains("4043-01"));
    Phone.soft("OK");
    Phone.awaitTitle("KEY CODE");
    Phone.soft("Cancel");
    Phone.awaitTitle("BUY GAME");
    Phone.pick("Back");
    Phone.awaitTitle("PLAYBOX");
  }

  @Test
  public void c_aWrongKeyIsRefused() throws Exception {
    Phone.pick("Purchase Game");
    Phone.awaitTitle("BUY GAME");
    Phone.pick("Activate (after payment)");
    Phone.awaitTitle("ACTIVATE");
    Phone.pick("Enter Key Manually");
    Phone.awaitTitle("KEY CODE");
    Phone.press("1");
    Phone.press("2");
    // The two-digit key 12 is refused with an Alert, and OK returns to the key editor.
    Phone.soft("OK");
    Phone.await("the refusal", 5, () -> Phone.current() instanceof Alert);
    assertEquals("Invalid key.", Phone.text());
    Phone.soft("OK");
    Phone.awaitTitle("KEY CODE");
    Phone.soft("Cancel");
    Phone.awaitTitle("BUY GAME");
  }

  @Test
  public void d_autoActivateIsRefusedByTheLicenceServer() throws Exception {
    Phone.pick("Activate (after payment)");
    Phone.awaitTitle("ACTIVATE");
    Phone.pick("Auto-Activate [network]");
    // Auto-activation goes over HTTP and ends in a refusal Alert within 10 seconds.
    Phone.await("the refusal", 10, () -> Phone.current() instanceof Alert);
    assertTrue(Phone.text().startsWith("Unable to complete activation."));
    // still not activated (fullVersion true means a trial copy)
    assertEquals(true, Phone.get(Class.forName("TrialManager"), "fullVersion"));
    Phone.soft("OK");
    Phone.awaitTitle("ACTIVATE");
    Phone.pick("Back");
    Phone.awaitTitle("BUY GAME");
    Phone.pick("Back");
    Phone.awaitTitle("PLAYBOX");
  }

  @Test
  public void f_tellAFriendBySmsAndByEmail() throws Exception {
    Phone.pick("Tell-A-Friend");
    Phone.awaitTitle("TELL A FRIEND");
    Phone.pick("Send SMS");
    Phone.awaitTitle("PHONE #");
    // type presses the digit keys 5, 5 and 1, so the message goes to +551.
    Phone.type("551");
    Phone.soft("OK");
    Phone.await("the message sent", 10, () -> Phone.current() instanceof Alert);
    assertEquals("SMS sent!", Phone.text());
    // Exactly one SMS has been sent by this point in the class.
    assertEquals(1, Connection.SENT.size());
    assertTrue(Connection.SENT.get(0).startsWith("+551: http://www.mobilerated.com/wapdir/Application/1585/?src=sms_friend"));
    Phone.soft("OK");
    Phone.awaitTitle("PLAYBOX");

    Phone.pick("Tell-A-Friend");
    Phone.awaitTitle("TELL A FRIEND");
    // Cleared so the email link is the only URL counted.
    opened.clear();
    Phone.pick("Send Email");
    Phone.awaitTitle("SEND EMAIL:");
    // type finds, for each letter and sign, the key that carries it in the current input mode.
    Phone.type("friend@mail.example");
    Phone.soft("OK");
    Phone.await("the email link", 5, () -> opened.size() == 1);
    assertTrue(opened.get(0).startsWith("http://www.mobilerated.com/wap/email.html?to=friend@mail.example&from="));
    Phone.await("the notice", 5, () -> Phone.current() instanceof Alert);
    assertEquals("Sending email!", Phone.text());
    Phone.soft("OK");
    Phone.awaitTitle("PLAYBOX");
  }

  @Test
  public void e_theLinks() throws Exception {
    // Cleared so the three links count from zero.
    opened.clear();
    Phone.awaitTitle("PLAYBOX");
    Phone.pick("Rate It [link]");
    Phone.pick("Cool Stuff [link]");
    Phone.pick("Latest Version? [link]");
    // Each link opens without leaving the list, so the three are picked back to back and their
    // URLs are checked in pick order.
    Phone.await("three links", 5, () -> opened.size() == 3);
    assertTrue(opened.get(0).startsWith("http://www.mobilerated.com/wap/review_edit.html?product_id=1585"));
    assertTrue(opened.get(1).startsWith("http://www.mobilerated.com/wap/other.html?referrer_inst_id=4043"));
    assertTrue(opened.get(2).startsWith("http://www.mobilerated.com/wapdir/Application/1585/?src=check_latest"));
    Phone.pick("Premium Games");
    Phone.awaitTitle("PREMIUM GAMES");
    assertEquals(8, ((javax.microedition.lcdui.List) Phone.current()).size());
    Phone.pick("Featured Games [link]");
    Phone.await("the shop's games", 5, () -> opened.size() == 4);
    assertTrue(opened.get(3).startsWith("http://www.vendor.example/wapdir/Applications/Games/?sort=Featured&referrer_inst_id=4043"));
    // the phone opens no link here, so the MIDlet stays
    assertEquals("PREMIUM GAMES", Phone.current().getTitle());
    // Back returns to PLAYBOX, where f_ starts.
    Phone.pick("Back");
    Phone.awaitTitle("PLAYBOX");
  }
}
