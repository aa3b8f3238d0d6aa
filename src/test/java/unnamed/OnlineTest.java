/*
 * Runs the online features in name order against an HttpStandIn server used as the JVM's HTTP
 * proxy. High scores first refuse without a name. Registering stores id 1 and the name AB, and
 * retrieval finds that name by id and flags an unknown id. Update fills the score tables with the
 * stored best time. With the server stopped, a rename still saves locally while retrieval ends in
 * a network error. One started game and one server serve every test, so each relies on what the
 * earlier ones left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.HttpStandIn;

/** Names and high scores online, one user's session against the stand-in score server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
  private static HttpStandIn server;

  @BeforeClass
  public static void start() throws Exception {
    server = new HttpStandIn(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
    Phone.startGame();
  }

  /**
   * Reads a static field of GameCanvas2 by reflection, where the online results land.
   */
  private static Object engine(String field) throws Exception {
    return Phone.get(GameCanvas2.class, field);
  }

  @Test
  public void a_highScoresAskForANameFirst() throws Exception {
    Phone.menu(3);
    Phone.awaitState(28, 5);
    Thread.sleep(300);
    // With no name stored, the screen offers no soft keys and only fire leaves it.
    assertEquals(null, engine("playerName"));
    assertTrue(Phone.softLabels().isEmpty());
    Phone.press("SELECT");
    Phone.awaitState(3, 5);
  }

  @Test
  public void b_registeringANameGivesItANewId() throws Exception {
    Phone.menu(1);
    Phone.awaitState(26, 5);
    // UP, RIGHT, UP, UP edit the name into AB, padded with spaces to nine characters. The test
    // then waits until requestSucceeded turns true.
    Phone.press("UP");
    Phone.press("RIGHT");
    Phone.press("UP");
    Phone.press("UP");
    Phone.soft("Save");
    Phone.await("the new id", 5, () -> (Boolean) engine("requestSucceeded"));
    assertEquals(1, engine("playerId"));
    assertEquals("AB       ", engine("playerName"));
    assertEquals(1, RecordStoreUtil.loadInt("uid"));
    assertEquals("AB       ", RecordStoreUtil.loadString("uname"));
    Phone.press("SELECT");
    Phone.awaitState(3, 5);
  }

  @Test
  public void c_retrievingANameByItsId() throws Exception {
    Phone.menu(2);
    Phone.awaitState(27, 5);
    // the editor starts at the stored id, 000000001
    Phone.soft("Retrieve");
    Phone.await("the name", 5, () -> (Boolean) engine("requestSucceeded"));
    assertEquals("AB       ", engine("playerName"));
    Phone.press("SELECT");
    Phone.awaitState(3, 5);

    Phone.menu(2);
    Phone.awaitState(27, 5);
    // LEFT and UP change a digit of the stored id so it names no registered player.
    Phone.press("LEFT");
    Phone.press("UP");
    Phone.soft("Retrieve");
    Phone.await("an unknown id", 5, () -> (Boolean) engine("unknownId"));
    Phone.press("SELECT");
    // Fire leaves the unknown-id notice for the id editor, whose Back returns to the menu.
    Phone.soft("Back");
    Phone.awaitState(3, 5);
  }

  @Test
  public void d_highScoresSubmitTheBestTimeAndShowTheTables() throws Exception {
    // A best time of 33000 is put in the record store for Update to submit.
    RecordStoreUtil.saveLong(33000L, "btime");
    Phone.menu(3);
    Phone.awaitState(28, 5);
    Phone.soft("Update");
    Phone.await("the tables", 5, () -> (Boolean) engine("requestSucceeded"));
    assertEquals("AB       ", ((String[]) engine("timeNames"))[0]);
    assertEquals(33000L, ((long[]) engine("timeValues"))[0]);
    assertEquals("AB       ", ((String[]) engine("countNames"))[0]);
    // AB's count is 0, and the time table's second row, with no other player, reads UNKNOWN.
    assertEquals(0L, ((long[]) engine("countValues"))[0]);
    assertEquals("UNKNOWN", ((String[]) engine("timeNames"))[1]);
    // kept in the record store
    String[] stored = new String[99];
    // loadStringArray fills the given array from the sctn record, and 99 slots leave room for the
    // whole table.
    RecordStoreUtil.loadStringArray(stored, "sctn");
    assertEquals("AB       ", stored[0]);
    Phone.soft("Back");
    Phone.awaitState(3, 5);
  }

  @Test
  public void e_withoutTheServerTheErrorScreenShows() throws Exception {
    // The server stays stopped for the rest of the class.
    server.stop();
    // a registered player renames without the network (the cursor stayed on the second letter)
    Phone.menu(1);
    Phone.awaitState(26, 5);
    Phone.press("UP");
    Phone.soft("Save");
    Phone.await("the renamed player", 5, () -> (Boolean) engine("requestSucceeded"));
    assertEquals("AC       ", RecordStoreUtil.loadString("uname"));
    Phone.press("SELECT");
    Phone.awaitState(3, 5);

    Phone.menu(2);
    Phone.awaitState(27, 5);
    Phone.soft("Retrieve");
    // Ten seconds are allowed, as a failing connection can take longer than a reply.
    Phone.await("the network error", 10, () -> (Boolean) engine("networkError"));
    assertFalse((Boolean) engine("requestSucceeded"));
    // fire leaves the error for the id editor, and Back goes to the menu
    Phone.press("SELECT");
    Phone.soft("Back");
    Phone.awaitState(3, 5);
  }
}
