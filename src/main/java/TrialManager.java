/*
 * Runs a trial-and-activation front end for a MIDP game: it keeps one trial record in the record
 * store, counts launches, and shows menus that depend on whether the game is still a trial and
 * whether this session's play has been used. It unlocks the game when a key matching the stored
 * seed is typed in or fetched from the server. One static instance, created by start2, is the
 * command listener for every screen. Each show method sets the state field before displaying its
 * screen, and commandAction branches on that state. Background work (auto-activation, sending an
 * SMS, the play timer) runs on new threads through run, which also picks its job from the state,
 * and a pending message is shown once as an alert before the next screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Manages the trial period, purchase and activation menus of the game.
 *
 * Pay online:
 * 1. The user chooses Pay Online and is shown a payment code.
 * 2. He enters the payment code on the web site on his PC and is given a key code.
 * 3. He enters the key code on the key entry screen.
 * 4. The user returns to the main menu where he can play or exit.
 *
 * Activate:
 * 1. The user chooses Activate.
 * 2. Auto-Activate asks the server over the mobile internet for the key.
 * 3. If that does not work he can enter the key code manually.
 */

public final class TrialManager implements CommandListener, Runnable
{

	// ---------------------------------- Product information -------------------

	private static final String		APP_NAME	= "PLAYBOX";	// title shown on menus and alerts
	/**
	 * Holds the single trial record that saveState writes and loadState reads; a different name
	 * makes every install look new, because a missing store triggers first-install setup.
	 */
	private static final String		STORE_NAME	= "t2";			// name of the record store
	private static final String		MOBILERATED_URL	= "http://www.mobilerated.com";
	private static final String		SHOP_URL	= "http://www.vendor.example";

	/**
	 * appId and instanceId feed the key arithmetic: the accepted key is 3 * appId + 2 * keySeed,
	 * and the payment code is built from 2 * instanceId + 3 * keySeed, so changing either changes
	 * every code and key.
	 */
	private int						appId		= 1585;			// product id
	private int						instanceId	= 4043;			// instance id

	// ------------------------------------ App trial params -------------------------

	private int						trialMinutes				= 0;				// minutes to run game before promoting
																					// payment
	private int						maxPlays					= 5;				// maximum number of plays before
																					// promoting payment
	private int						trialDays					= 0;				// 0 means no day limit

	// ------------------------------------ Commands -----------------------------
	public final static Command		OK_COMMAND					= new Command("OK", Command.OK, 0);
	/**
	 * Handlers tell commands apart by identity (c == OK_COMMAND), not by type, so any other
	 * command on a screen falls into that branch's else case.
	 */
	public final static Command		CANCEL_COMMAND				= new Command("Cancel", Command.CANCEL, 1);
	public final static Command		BUY_NOW_COMMAND				= new Command("Buy Now!", Command.OK, 0);
	public final static Command		EXIT_COMMAND				= new Command("Exit", Command.CANCEL, 1);

	// ------------------------------------ Main menu -------------------------
	private static final String		PLAY_TRIAL_LABEL			= "Play Trial";
	private static final String		PURCHASE_LABEL				= "Purchase Game";
	private static final String		PLAY_LABEL					= "Play";
	private static final String		RATE_LABEL					= "Rate It [link]";
	private static final String		TELL_A_FRIEND_LABEL			= "Tell-A-Friend";
	private static final String		MORE_FREE_GAMES_LABEL		= "More Free Games";
	private static final String		PREMIUM_GAMES_LABEL			= "Premium Games";
	private static final String		COOL_STUFF_LABEL			= "Cool Stuff [link]";
	private static final String		LATEST_VERSION_LABEL		= "Latest Version? [link]";
	private static final String		EXIT_LABEL					= "Exit";
	/**
	 * Each main-menu array is both the List content and the lookup table in commandAction. The
	 * handler maps the selected index back through the same array and compares labels by
	 * reference, so entries must be these constants and the array choice must match showMainMenu.
	 */
	private static final String		MAIN_MENU_FULL_VERSION[]	= { PLAY_TRIAL_LABEL, PURCHASE_LABEL, RATE_LABEL,
																		TELL_A_FRIEND_LABEL, MORE_FREE_GAMES_LABEL,
																		PREMIUM_GAMES_LABEL, COOL_STUFF_LABEL,
																		LATEST_VERSION_LABEL, EXIT_LABEL };
	private static final String		MAIN_MENU_TRIAL[]			= { PLAY_LABEL, RATE_LABEL, TELL_A_FRIEND_LABEL,
																		MORE_FREE_GAMES_LABEL, PREMIUM_GAMES_LABEL,
																		COOL_STUFF_LABEL, EXIT_LABEL };
	/**
	 * The expired layouts have no Play or Play Trial entry, so a used trial can't be restarted
	 * from this menu.
	 */
	private static final String		MAIN_MENU_EXPIRED_FULL[]	= { EXIT_LABEL, PURCHASE_LABEL, RATE_LABEL,
																		TELL_A_FRIEND_LABEL, MORE_FREE_GAMES_LABEL,
																		PREMIUM_GAMES_LABEL, COOL_STUFF_LABEL,
																		LATEST_VERSION_LABEL };
	private static final String		MAIN_MENU_EXPIRED_TRIAL[]	= { EXIT_LABEL, RATE_LABEL, TELL_A_FRIEND_LABEL,
																		MORE_FREE_GAMES_LABEL, PREMIUM_GAMES_LABEL,
																		COOL_STUFF_LABEL };

	// ---------------------- Tell A Friend menu -----------------------
	private static final String		BACK_LABEL					= "Back";
	private static final String		SEND_SMS_LABEL				= "Send SMS";
	private static final String		SEND_EMAIL_LABEL			= "Send Email";
	private static final String		TELL_A_FRIEND_MENU[]		= { SEND_SMS_LABEL, SEND_EMAIL_LABEL, BACK_LABEL };

	// ------------------- Buy menu ----------------------------
	private static final String		PAY_ON_PHONE_LABEL			= "Pay On Phone [link]";
	private static final String		PAY_ONLINE_LABEL			= "Pay Online";
	private static final String		ACTIVATE_LABEL				= "Activate (after payment)";
	private static final String		PAYMENT_HELP_LABEL			= "Payment Help";
	/**
	 * The buy handler reads BUY_MENU[selectedIndex], so reordering entries here reorders the
	 * actions.
	 */
	private static final String		BUY_MENU[]					= { PAY_ON_PHONE_LABEL, PAY_ONLINE_LABEL, ACTIVATE_LABEL,
																		PAYMENT_HELP_LABEL, BACK_LABEL };

	// ------------------- Activate menu ----------------------------
	private static final String		AUTO_ACTIVATE_LABEL			= "Auto-Activate [network]";
	private static final String		ENTER_KEY_LABEL				= "Enter Key Manually";
	private static final String		ACTIVATE_MENU[]				= { AUTO_ACTIVATE_LABEL, ENTER_KEY_LABEL, BACK_LABEL };

	// ------------------- More Games menu ----------------------------
	private static final String		FEATURED_LABEL				= "Featured Games [link]";
	private static final String		NEW_GAMES_LABEL				= "New Games [link]";
	private static final String		TOP_RATED_LABEL				= "Top Rated Games [link]";
	private static final String		POPULAR_LABEL				= "Popular Games [link]";
	private static final String		CATEGORIES_LABEL			= "Categories/Features [link]";
	private static final String		SEARCH_LABEL				= "Search [link]";
	private static final String		ONLINE_GAMES_LABEL			= "Online Games [link]";
	/**
	 * MORE_GAMES_MENU and GAMES_URL_PATHS are parallel: menu entry i opens path i. Back, the
	 * eighth entry, has no path and must stay last. Each path already contains '?', so tracking
	 * parameters are appended with '&'.
	 */
	private static final String		MORE_GAMES_MENU[]			= { FEATURED_LABEL, NEW_GAMES_LABEL, TOP_RATED_LABEL,
																		POPULAR_LABEL, CATEGORIES_LABEL, SEARCH_LABEL,
																		ONLINE_GAMES_LABEL, BACK_LABEL };
	private static final String		GAMES_URL_PATHS[]			= { "/wapdir/Applications/Games/?sort=Featured",
																		"/wapdir/Applications/Games/?sort=New",
																		"/wapdir/Applications/Games/?sort=Rating",
																		"/wapdir/Applications/Games/?sort=Popularity",
																		"/wap/filters.html?ptype=Application&rcat=Games",
																		"/wap/index.html?gnor=",
																		"/wap/online.html?gnor=" };

	// -------------------- Alert display parameters --------------------------
	private String					message;									// message to display on Alert 
	/**
	 * Cleared together with message by show once the alert has been displayed.
	 */
	private Image					alertImage;									// image to display on Alert

	// -------------------- Trial API --------------------------
	public static boolean			fullVersion					= true;			// true until the game has been activated
	/**
	 * Starts at -1, so on a first launch the constructor's increment stores 0. With maxPlays 5,
	 * launches counted 0 to 4 may play and the sixth, counted 5, is expired.
	 */
	private int						playCount					= -1;			// number of plays started
	/**
	 * Absolute time in milliseconds, set only on a first install when trialDays is positive;
	 * otherwise it stays 0.
	 */
	private long					trialEndTime				= 0;			// time the trial ends
	/**
	 * Formed on first install from the current time and a random number, then sent as a parameter
	 * on every outgoing link.
	 */
	private String					kuid						= "";			// generated install id
	/**
	 * Random value from 0 to 9998 chosen on first install and persisted, so the payment code and
	 * the expected key stay the same across launches.
	 */
	private int						keySeed						= 0;			// random value mixed into the key codes
	private String					fromEmail					= "";			// user's entered email
	/**
	 * Filled from the first boolean of the record, which saveState writes from closed.
	 */
	private boolean					freshInstall				= true;			// stored closed flag of the previous run
																				// (true if none)
	private boolean					closed						= false;		// application was closed normally
	private MIDlet					midlet;
	private static TrialManager		instance					= null;
	/**
	 * Selects the expired menu layouts; it is set once play starts or the trial is ended, so the
	 * menu shown afterwards no longer offers play.
	 */
	private boolean					trialExpired				= false;		// currently in an expired trial
	private String					phoneNumber;
	/**
	 * -1 means no record has been written yet, so saveState adds one; after that, the same id is
	 * overwritten.
	 */
	private int						recordId					= -1;			// id of record
	private static final int		STATE_MAIN					= 0;
	private static final int		STATE_ERROR					= 1;
	private static final int		STATE_MAIN_MENU				= 2;
	private static final int		STATE_WAITING				= 3;
	private static final int		STATE_SMS_ENTRY				= 4;
	private static final int		STATE_EMAIL_ENTRY			= 5;
	private static final int		STATE_FREE_GAMES			= 6;
	private static final int		STATE_PREMIUM_GAMES			= 7;
	private static final int		STATE_BUY					= 8;
	private static final int		STATE_PAY_ONLINE			= 9;
	private static final int		STATE_PLAY_TRIAL			= 10;
	private static final int		STATE_KEY_ENTRY				= 11;
	private static final int		STATE_EXPIRED				= 12;
	private static final int		STATE_ACTIVATE				= 14;
	private static final int		STATE_ACTIVATING			= 15;
	private static final int		STATE_TELL_FRIEND			= 16;

	/**
	 * Names the current screen. Every show method sets it before displaying, and both
	 * commandAction and run branch on it, so a new screen needs a state value and a branch.
	 */
	private int						state						= STATE_MAIN;
	/**
	 * Cleared when the user cancels the wait screen, so the SMS thread finishing later does not
	 * replace the current screen with its result alert.
	 */
	private boolean					smsPending;
	/**
	 * Starts true, so the countdown loop runs only after Play Trial clears it; endTrial and
	 * expireTrialNow set it again, which stops the countdown within one 3-second poll.
	 */
	private boolean					timerCancelled				= true;

	/**
	 * Only the first call creates the instance; later calls return false. Creation loads and
	 * updates the trial record. It returns false without showing anything when the flag read into
	 * freshInstall is true and the game has been activated (fullVersion false); otherwise it shows
	 * the main menu and returns true.
	 */
	public static boolean start2(MIDlet app)
	{
		if (instance == null)
		{
			instance = new TrialManager(app);
			if (instance.freshInstall && !fullVersion)
			{
				return false;
			}
			instance.trialExpired = false;
			instance.showMainMenu();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Always stops the timer. Called with false, it shows the expired main menu and returns true;
	 * called with true, it returns false and leaves the screen alone.
	 */
	public static boolean endTrial(boolean gameTrialStarted)
	{
		instance.timerCancelled = true;
		if (!gameTrialStarted)
		{
			instance.trialExpired = true;
			instance.showMainMenu();
			return true;
		} else
		{
			if (!gameTrialStarted)
			{
				instance.releaseInstance();
			}
			return false;
		}
	}

	/**
	 * Behaves like endTrial(false) with no condition; it needs start2 to have set instance, or it
	 * fails on null.
	 */
	public static boolean expireTrialNow()
	{
		TrialManager.instance.timerCancelled = true;
		TrialManager.instance.trialExpired = true;
		TrialManager.instance.showMainMenu();
		return true;
	}

	public void onPause()
	{
	}

	public void setPaused(boolean isPaused)
	{
	}

	/**
	 * Loading, then incrementing playCount and saving, makes every construction count as one
	 * launch. Exceptions are swallowed, so after a store failure the fields keep whatever was set
	 * before it failed.
	 */
	public TrialManager(MIDlet app)
	{
		this.midlet = app;

		try
		{
			loadState();
			if (freshInstall)
			{
				closed = false;
			}
			playCount++;
			saveState();
		} catch (Exception e)
		{
		}
	}

	/** Show the main menu matching the trial and activation state */
	public final void showMainMenu()
	{
		// Set before the list is built, because commandAction uses the state to know which array
		// the list came from.
		state = STATE_MAIN_MENU;
		List menu;
		String[] mainMenu = null;

		if (trialExpired)
		{
			if (fullVersion)
			{
				mainMenu = MAIN_MENU_EXPIRED_FULL;
			} else
			{
				mainMenu = MAIN_MENU_EXPIRED_TRIAL;
			}
		} else
		{
			if (fullVersion)
			{
				mainMenu = MAIN_MENU_FULL_VERSION;
			} else
			{
				mainMenu = MAIN_MENU_TRIAL;
			}
		}
		// The list has no images; TEXT_WRAP_ON lets long labels wrap instead of being cut off.
		menu = new List(APP_NAME, Choice.IMPLICIT, mainMenu, null);
		menu.setFitPolicy(Choice.TEXT_WRAP_ON);
		show(menu);
	}

	/** Mark the session as closed normally, save the state and drop the instance. */
	private final void releaseInstance()
	{
		// Written before saving, so the next launch reads true into freshInstall; clearing
		// instance lets a later start2 build a new one.
		closed = true;
		try
		{
			saveState();
		} catch (Exception e)
		{
		}
		instance = null;
	}

	/**
	 * Save state of trial to persistent storage
	 */
	public final void saveState() throws Exception
	{
		// The write order here is the record layout. loadState reads the same fields in the same
		// order, so a new field must be appended in both places.
		ByteArrayOutputStream bos1 = null;
		DataOutputStream dos1 = null;
		RecordStore store = null;

		try
		{
			bos1 = new ByteArrayOutputStream();
			dos1 = new DataOutputStream(bos1);
			dos1.writeBoolean(closed);
			dos1.writeUTF(kuid);
			dos1.writeInt(keySeed);
			dos1.writeBoolean(fullVersion);
			dos1.writeInt(playCount);
			dos1.writeLong(trialEndTime);
			dos1.writeUTF(fromEmail);

			byte[] rec1 = bos1.toByteArray();
			bos1.close();
			dos1.close();

			// Create is true, so the store is made if it is missing. The finally block closes it
			// even when writing fails, and the failure still reaches the caller.
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (recordId == -1)
			{
				recordId = store.addRecord(rec1, 0, rec1.length);
			} else
			{
				store.setRecord(recordId, rec1, 0, rec1.length);
			}
		} finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			} catch (RecordStoreException e)
			{
			}
		}
	}

	/**
	 * Retrieve state of trial from persistent storage
	 */
	public final void loadState() throws Exception
	{
		ByteArrayInputStream bis1 = null;
		DataInputStream dis1 = null;
		RecordStore store = null;

		try
		{
			// With create false, a missing store throws RecordStoreNotFoundException, which is how
			// a first install is detected.
			store = RecordStore.openRecordStore(STORE_NAME, false);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			if (e.numRecords() > 0)
			{
				// Only the first record from the enumeration is read, and its id is kept so
				// saveState overwrites that record.
				recordId = e.nextRecordId();
				byte[] rec = store.getRecord(recordId);
				bis1 = new ByteArrayInputStream(rec);
				dis1 = new DataInputStream(bis1);

				// The saved closed flag goes into freshInstall, not closed, which keeps the
				// previous run's shutdown flag apart from this run's.
				freshInstall = dis1.readBoolean();
				kuid = dis1.readUTF();
				keySeed = dis1.readInt();
				fullVersion = dis1.readBoolean();
				playCount = dis1.readInt();
				trialEndTime = dis1.readLong();
				fromEmail = dis1.readUTF();
			}
			bis1.close();
			dis1.close();
		} catch (RecordStoreNotFoundException e)
		{
			// Example: a time of 1000000 ms and a random value of 42 give "1000000-42". Math.abs
			// of a remainder by 9999 keeps the number between 0 and 9998.
			kuid = System.currentTimeMillis() + "-" + Math.abs((new Random()).nextInt() % 9999);
			keySeed = Math.abs((new Random()).nextInt() % 9999);
			if (this.trialDays > 0)
			{
				// Converts days to milliseconds: trialDays 7 gives 7 * 86400000 = 604800000 ms
				// after now.
				trialEndTime = System.currentTimeMillis() + (trialDays * 24 * 60 * 60 * 1000);
			}
			// Persists the new values at once; recordId is still -1 here, so this adds the record.
			saveState();
		} finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			} catch (RecordStoreException e)
			{
			}
		}
	}

	/**
	 * Handles every command from every screen by branching on the current state. Any exception
	 * from a branch, such as a failed save or a refused platformRequest, ends on the error screen.
	 */
	public final void commandAction(Command c, Displayable s)
	{
		try
		{
			if (state == STATE_MAIN)
			{
				// initial state
				showMainMenu();
			} else if (state == STATE_ERROR)
			{
				// close program
				requestDestroy(true);
				midlet.notifyDestroyed();
			} else if (state == STATE_MAIN_MENU)
			{
				// Only the list's implicit select action is handled; other commands on the menu do
				// nothing.
				if (c == List.SELECT_COMMAND)
				{
					String selection = "";
					List menu = ((List) s);
					int iSelection = menu.getSelectedIndex();
					// Must pick the same array that showMainMenu used, since the index only has
					// meaning in that array.
					if (trialExpired)
					{
						if (fullVersion)
						{
							selection = MAIN_MENU_EXPIRED_FULL[iSelection];
						} else
						{
							selection = MAIN_MENU_EXPIRED_TRIAL[iSelection];
						}
					} else
					{
						if (fullVersion)
						{
							selection = MAIN_MENU_FULL_VERSION[iSelection];
						} else
						{
							selection = MAIN_MENU_TRIAL[iSelection];
						}
					}
					// Reference comparison works because selection comes from arrays built from
					// these same constant strings.
					if (selection == LATEST_VERSION_LABEL)
					{
						// platformRequest returns true when the MIDlet must exit before the
						// platform can open the URL, so the state is saved and the app ends; on
						// false the menu stays up.
						if (midlet.platformRequest(MOBILERATED_URL + "/wapdir/Application/" + appId + "/"
								+ "?src=check_latest&referrer_inst_id=" + instanceId + "&kuid=" + kuid))
						{
							releaseInstance();
							midlet.notifyDestroyed();
						}
					} else if (selection == MORE_FREE_GAMES_LABEL || selection == PREMIUM_GAMES_LABEL)
					{
						String header;
						if (selection == MORE_FREE_GAMES_LABEL)
						{
							state = STATE_FREE_GAMES;
							header = "FREE GAMES";
						} else
						{
							state = STATE_PREMIUM_GAMES;
							header = "PREMIUM GAMES";
						}
						menu = new List(header, Choice.IMPLICIT, MORE_GAMES_MENU, null);
						menu.setFitPolicy(Choice.TEXT_WRAP_ON);
						show(menu);
					} else if (selection == RATE_LABEL)
					{
						String url = MOBILERATED_URL + "/wap/review_edit.html?product_id=" + appId
								+ "&instance_id=" + instanceId;
						if (midlet.platformRequest(url))
						{
							releaseInstance();
							midlet.notifyDestroyed();
						}
					} else if (selection == COOL_STUFF_LABEL)
					{
						String url = MOBILERATED_URL + "/wap/other.html?referrer_inst_id=" + instanceId
								+ "&kuid=" + kuid;
						if (midlet.platformRequest(url))
						{
							releaseInstance();
							midlet.notifyDestroyed();
						}
					} else if (selection == PLAY_TRIAL_LABEL)
					{
						if (!checkTrialExpired())
						{
							showPlayTrial();
						}
					} else if (selection == PURCHASE_LABEL)
					{
						showBuyMenu();
					} else if (selection == TELL_A_FRIEND_LABEL)
					{
						showTellFriendMenu();
					} else if (selection == PLAY_LABEL)
					{
						// Starting play marks the trial as used, so when the game hands back to
						// this manager the expired layout is shown.
						trialExpired = true;
						startGame();
					} else
					{
						// Reached by Exit, and by any label without its own branch.
						releaseInstance();
						midlet.notifyDestroyed();
					}
				}
			} else if (state == STATE_TELL_FRIEND)
			{
				if (c == List.SELECT_COMMAND)
				{
					// Index 0 sends an SMS, 1 sends an email and 2 goes back.
					String selection = TELL_A_FRIEND_MENU[((List) s).getSelectedIndex()];
					if (selection == SEND_SMS_LABEL)
					{
						showSmsEntry();
					} else if (selection == SEND_EMAIL_LABEL)
					{
						showEmailForm();
					} else
					{
						showMainMenu();
					}
				}
			} else if (state == STATE_BUY)
			{
				if (c == List.SELECT_COMMAND)
				{
					String selection = BUY_MENU[((List) s).getSelectedIndex()];
					if (selection == PAY_ON_PHONE_LABEL)
					{
						// on-phone purchase
						String url = SHOP_URL + "/wap/buy.html?referrer_inst_id=" + instanceId + "&kuid="
								+ kuid + "&code=" + buildKeyCode();
						// The on-phone purchase link carries the same key code that the Pay Online
						// screen shows, but without the instanceId prefix.
						if (midlet.platformRequest(url))
						{
							releaseInstance();
							midlet.notifyDestroyed();
						}
					} else if (selection == PAY_ONLINE_LABEL)
					{
						// online purchase
						showPayOnline();
					} else if (selection == ACTIVATE_LABEL)
					{
						// activation menu
						showActivateMenu();
					} else if (selection == PAYMENT_HELP_LABEL)
					{
						// Payment help (generate an alert message letting them know to contact support)
						message = "Payment or activation problems? Contact us at support@vendor.example.";
						// Setting message and then showing the buy menu again displays the help
						// text as an alert over that menu.
						showBuyMenu();
					} else
					{
						// back
						showMainMenu();
					}
				}
			} else if (state == STATE_ACTIVATE)
			{
				if (c == List.SELECT_COMMAND)
				{
					String selection = ACTIVATE_MENU[((List) s).getSelectedIndex()];
					if (selection == AUTO_ACTIVATE_LABEL)
					{
						// activate over the network connection
						startAutoActivate();
					} else if (selection == ENTER_KEY_LABEL)
					{
						// enter key manually (after paying online)
						showKeyEntry();
					} else
					{
						// back
						showBuyMenu();
					}
				}
			} else if (state == STATE_FREE_GAMES || state == STATE_PREMIUM_GAMES)
			{
				if (c == List.SELECT_COMMAND)
				{
					// redirect to market after choosing a game-related option
					if (MORE_GAMES_MENU[((List) s).getSelectedIndex()] == BACK_LABEL)
					{
						showMainMenu();
					} else
					{
						String baseUrl;
						if (state == STATE_FREE_GAMES)
						{
							baseUrl = MOBILERATED_URL;
						} else
						{
							baseUrl = SHOP_URL;
						}
						// Example: New Games in the free list opens the free base URL plus
						// "/wapdir/Applications/Games/?sort=New", followed by the tracking
						// parameters.
						String url = baseUrl + GAMES_URL_PATHS[((List) s).getSelectedIndex()];
						// append tracking parameters
						url += "&referrer_inst_id=" + instanceId + "&kuid=" + kuid;
						if (midlet.platformRequest(url))
						{
							releaseInstance();
							midlet.notifyDestroyed();
						}
					}
				}
			} else if (state == STATE_SMS_ENTRY)
			{
				if (c == OK_COMMAND)
				{
					// The number is used as typed when run builds the SMS address. Sending happens
					// on a separate thread, because opening a message connection and sending can
					// block.
					phoneNumber = ((TextBox) s).getString();
					state = STATE_WAITING;
					Form f = new Form("PLEASE WAIT");
					f.append("Sending SMS to " + phoneNumber + "...");
					f.addCommand(CANCEL_COMMAND);
					show(f);
					// Set before the thread starts, so run can tell whether the user cancelled in
					// the meantime.
					smsPending = true;
					// send SMS on a separate thread
					new Thread(this).start();
				} else
				{
					showMainMenu();
				}

			} else if (state == STATE_EMAIL_ENTRY)
			{
				if (c == OK_COMMAND)
				{
					Form f = (Form) s;
					String toEmail = ((TextField) f.get(0)).getString().trim();
					// Item 0 is To and item 1 is From, in the order showEmailForm appends them.
					// The sender is kept in fromEmail and saved, which prefills the form next
					// time.
					fromEmail = ((TextField) f.get(1)).getString().trim();
					// An empty To address does nothing and leaves the form on screen.
					if (toEmail.length() > 0)
					{
						String url = MOBILERATED_URL + "/wap/email.html?to=" + toEmail;
						url += "&from=" + fromEmail;
						url += "&referrer_inst_id=" + instanceId + "&kuid=" + kuid;
						if (midlet.platformRequest(url))
						{
							releaseInstance();
							midlet.notifyDestroyed();
						}
						// This runs after platformRequest even when it returned true and the
						// instance was released.
						saveState();
						message = "Sending email!";
						showMainMenu();
					}
				} else
				{
					showMainMenu();
				}
			} else if (state == STATE_WAITING)
			{
				// Any command on the wait screen cancels it. The thread may still send the SMS,
				// but its alert is suppressed.
				smsPending = false;
				showMainMenu();
			} else if (state == STATE_PAY_ONLINE)
			{
				if (c == OK_COMMAND)
				{
					showKeyEntry();
				} else
				{
					showBuyMenu();
				}
			} else if (state == STATE_PLAY_TRIAL)
			{
				if (c == OK_COMMAND)
				{
					// Marks the trial as used before play begins. The countdown thread starts only
					// when trialMinutes is positive, and run takes the timer branch because the
					// state is neither activating nor waiting.
					trialExpired = true;
					startGame();
					if (trialMinutes > 0)
					{
						timerCancelled = false;
						(new Thread(this)).start();
					}
				} else
				{
					showMainMenu();
				}
			} else if (state == STATE_KEY_ENTRY)
			{
				if (c == OK_COMMAND)
				{
					TextBox box = (TextBox) s;
					boolean accepted = false;
					int keycode = 0;
					try
					{
						// Empty or non-numeric input leaves keycode at 0, which never matches,
						// since appId alone makes the key at least 3 * 1585 = 4755.
						keycode = Integer.parseInt(box.getString());
					} catch (NumberFormatException n)
					{
					}

					// key = 3 * product id + 2 * key seed
					if (keycode == (3 * appId + 2 * keySeed))
					{
						accepted = true;
					}
					if (!accepted)
					{
						message = "Invalid key.";
						show(box);
					} else
					{
						// Example: with keySeed 100 the accepted key is 3 * 1585 + 2 * 100 = 4955.
						// Setting fullVersion to false removes the trial entries from the main
						// menu, and saving makes that survive restarts.
						fullVersion = false;
						saveState();
						message = "Key accepted - your game is now an unrestricted full version.";
						// If play already started in this session, the alert adds that a restart
						// is needed.
						if (trialExpired)
						{
							message += " You must exit and restart the application to begin playing.";
						}
						showMainMenu();
					}
				} else
				{
					showBuyMenu();
				}
			} else if (state == STATE_EXPIRED)
			{
				// EXIT_COMMAND lands in the else branch and returns to the main menu.
				if (c == BUY_NOW_COMMAND)
				{
					showBuyMenu();
				} else
				{
					showMainMenu();
				}
			} else
			{
				// other states - return to the main menu
				showMainMenu();
			}
		} catch (Exception e)
		{
			showError(e);
		}
	}

	/** Show phone number for SMS */
	private final void showSmsEntry()
	{
		state = STATE_SMS_ENTRY;
		// Allows up to 20 characters, limited by the PHONENUMBER constraint.
		TextBox tb = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
		tb.addCommand(OK_COMMAND);
		tb.addCommand(CANCEL_COMMAND);
		show(tb);
	}

	/** Show form for email */
	private final void showEmailForm()
	{
		state = STATE_EMAIL_ENTRY;
		Form f = new Form("SEND EMAIL:");
		f.append(new TextField("To", "", 50, TextField.EMAILADDR));
		f.append(new TextField("From (optional)", this.fromEmail, 50, TextField.EMAILADDR));
		f.addCommand(OK_COMMAND);
		f.addCommand(CANCEL_COMMAND);
		show(f);
	}

	/** Show the activation options */
	private final void showActivateMenu()
	{
		state = STATE_ACTIVATE;
		List menu = new List("ACTIVATE", Choice.IMPLICIT, ACTIVATE_MENU, null);
		menu.setFitPolicy(Choice.TEXT_WRAP_ON);
		show(menu);
	}

	private final void startAutoActivate()
	{
		// Set before the thread starts, because run chooses the network check by reading the
		// state.
		state = STATE_ACTIVATING;
		Form f = new Form("PLEASE WAIT...");
		f.append("Checking server for payment/activation key.\n");
		f.addCommand(CANCEL_COMMAND);
		show(f);
		(new Thread(this)).start(); // will load outcome data from server and show appropriate menu when loaded...
	}

	private final void showTellFriendMenu()
	{
		state = STATE_TELL_FRIEND;
		List menu = new List("TELL A FRIEND", Choice.IMPLICIT, TELL_A_FRIEND_MENU, null);
		menu.setFitPolicy(Choice.TEXT_WRAP_ON);
		show(menu);
	}

	private final void showBuyMenu()
	{
		state = STATE_BUY;
		List menu = new List("BUY GAME", Choice.IMPLICIT, BUY_MENU, null);
		menu.setFitPolicy(Choice.TEXT_WRAP_ON);
		show(menu);
	}

	private final void showPayOnline()
	{
		state = STATE_PAY_ONLINE;
		Form f = new Form("PAY ONLINE");
		f.append("Visit vendor.example/buy/ on your PC and enter this code:\n");
		// Example: instanceId 4043 and keySeed 100 give 2 * 4043 + 3 * 100 = 8386, shown as
		// "4043-018386".
		f.append("" + instanceId + "-" + buildKeyCode() + "\n");
		f.addCommand(OK_COMMAND);
		f.addCommand(CANCEL_COMMAND);
		show(f);
	}

	private final void showPlayTrial()
	{
		state = STATE_PLAY_TRIAL;
		Form f = new Form("PLAY TRIAL");
		f.append("Enjoy this free trail.  If you like it, please buy it.");
		if (trialMinutes > 0)
		{
			f.append("The game will be interrupted after " + trialMinutes + " minutes of play.");
		}
		if (maxPlays > 0)
		{
			// On a first launch (playCount 0, maxPlays 5) this reads 5 plays left.
			f.append("You have " + (maxPlays - playCount) + " plays left (including this one).");
		}
		if (trialDays > 0)
		{
			f.append("This is a " + trialDays + " trial.");
		}
		f.append("You can pay to get full access at any time - it's easy, no downloads required!");
		f.addCommand(OK_COMMAND);
		f.addCommand(CANCEL_COMMAND);
		show(f);
	}

	/** Show screen for receiving key */
	private final void showKeyEntry()
	{
		state = STATE_KEY_ENTRY;
		// NUMERIC keeps the entry parseable by Integer.parseInt in commandAction; empty input is
		// the only case that fails.
		TextBox tb = new TextBox("KEY CODE", "", 20, TextField.NUMERIC);
		tb.addCommand(OK_COMMAND);
		tb.addCommand(CANCEL_COMMAND);
		show(tb);
	}

	/** Show expired screen */
	public final static void showTrialExpired(String reason, boolean showBuyCanceled)
	{
		// Static entry point for the game; it needs the instance created by start2.
		instance.showExpiredScreen(reason, showBuyCanceled);
	}

	/** Show expired screen */
	private final void showExpiredScreen(String reason, boolean showBuyCanceled)
	{
		// In the STATE_EXPIRED branch, Buy Now goes to the buy menu and Exit goes to the main
		// menu.
		state = STATE_EXPIRED;
		Form f = new Form("TRIAL EXPIRED");
		f.append(reason);
		if (showBuyCanceled)
		{
			f.append("You can pay to get full access right now - it's easy, no downloads required! To play again you must exit and restart the game.");
		} else
		{
			f.append("You must pay to play more - it's easy, no downloads required!");
		}
		f.addCommand(BUY_NOW_COMMAND);
		f.addCommand(EXIT_COMMAND);
		show(f);
	}

	/** Check if this trial copy of the software has expired, and show the expired screen if so
	 *  
	 */
	private final boolean checkTrialExpired()
	{
		String message = "";
		// The play count is checked before the day limit, so when both are exceeded the message
		// names max plays. playCount 5 with maxPlays 5 is expired; 4 is not.
		if ((maxPlays > 0) && (playCount >= maxPlays))
		{
			message = "Trial expired (max plays = " + maxPlays + ").";
		} else if ((trialDays > 0) && (System.currentTimeMillis() > trialEndTime))
		{
			message = "Trial period has expired (days=" + trialDays + ").";
		}
		if (message.length() > 0)
		{
			showExpiredScreen(message, false);
			return true;
		} else
		{
			return false;
		}
	}

	public void run()
	{
		// runs the network activation check, the SMS send or the trial timer, depending on state
		if (state == STATE_ACTIVATING)
		{
			// Sends the same string that the Pay Online screen shows, instance id and key code.
			String instanceMatchCode = "" + instanceId + "-" + buildKeyCode();
			// The random rnd value makes each request URL different.
			String response = fetchUrl(SHOP_URL + "/buy/get_key.php?code=" + instanceMatchCode + "&rnd="
					+ (new Random()).nextInt());
			boolean accepted = false;
			int keycode = 0;
			try
			{
				// fetchUrl returns null on failure, and parseInt(null) throws
				// NumberFormatException, so a network failure leaves keycode at 0 and reports that
				// activation failed.
				keycode = Integer.parseInt(response);
			} catch (NumberFormatException n)
			{
			}
			// key = 3 * product id + 2 * key seed
			if (keycode == (3 * appId + 2 * keySeed))
			{
				accepted = true;
			}
			if (!accepted)
			{
				message = "Unable to complete activation. Network failure, or no payment received.";
				showActivateMenu();
			} else
			{
				fullVersion = false;
				try
				{
					saveState();
					message = "Activation completed!";
				} catch (Exception e)
				{
					message = "Unable to save activation.";
				}
				showMainMenu();
			}
		} else if (state == STATE_WAITING)
		{
			try
			{
				MessageConnection c = (MessageConnection) Connector.open("sms://+" + phoneNumber);
				try
				{
					TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
					m.setPayloadText(MOBILERATED_URL + "/wapdir/Application/" + appId + "/"
							+ "?src=sms_friend&referrer_inst_id=" + instanceId + "&kuid=" + kuid);
					c.send(m);
				} finally
				{
					c.close();
				}
				// The result alert appears only if the user has not cancelled the wait screen.
				if (smsPending)
				{
					message = "SMS sent!";
					showMainMenu();
				}
			} catch (Exception se)
			{
				if (smsPending)
				{
					message = "SMS not sent.\nError: " + se.getMessage();
					showMainMenu();
				}
			}
		} else
		// waiting to expire TRIAL
		if (!timerCancelled)
		{
			// countdown
			long endTime = System.currentTimeMillis() + (trialMinutes * 60 * 1000);
			// Polls every 3 seconds, so a cancel takes effect within about 3 seconds; trialMinutes
			// 2 would set the end 120000 ms after the start.
			while (!timerCancelled && System.currentTimeMillis() < endTime)
			{
				try
				{
					Thread.sleep(3000);
				} catch (InterruptedException ie)
				{
				}
			}
			// deal with timer expiration event
			if (!timerCancelled)
			{
				// Asks the game to shut down before the expired screen replaces it; passing true
				// tells the user a restart is needed to play again.
				requestDestroy(true);
				showExpiredScreen("Free trial expired (lasts " + trialMinutes + " minutes).", true);
			}
		}
	}

	private final void showError(Exception e)
	{
		state = STATE_ERROR;
		Form f = new Form("ERROR");
		f.append("Sorry, an error has occurred. Please try again later.");
		f.addCommand(OK_COMMAND);
		show(f);
	}

	/** Display a screen, preceded by an alert if a message is pending */
	private final void show(Displayable displayable)
	{
		// Every screen gets this object as its listener, so commandAction must handle each state.
		displayable.setCommandListener(this);
		if (message != null)
		{
			Alert a = new Alert(APP_NAME, message, alertImage, null);
			// FOREVER keeps the alert up until the user dismisses it, then the display moves to
			// the given screen; clearing message afterwards shows each message only once.
			a.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(a, displayable);
			message = null;
			alertImage = null;
		} else
		{
			Display.getDisplay(midlet).setCurrent(displayable);
		}
	}

	/**
	 * Example: keySeed 0 gives 2 * 4043 = 8086 and the string "018086". The sum is computed in int
	 * and only then widened to long.
	 */
	private final String buildKeyCode()
	{
		// code = 2 * instance id + 3 * key seed, prefixed with "01"
		long keyCode = 2 * instanceId + 3 * keySeed;
		return "01" + keyCode;
	}

	/**
	 * Fetch URL, return result (null on failure)
	 */
	private final String fetchUrl(String url)
	{
		HttpConnection connection = null;
		InputConnection ic = null;
		OutputStream os = null;
		InputStream is = null;
		String r = null;
		try
		{
			// select device name
			String device = System.getProperty("microedition.platform");
			// Falls back to device.name when microedition.platform is missing or empty; the value
			// can still be null.
			if (device == null || device.length() == 0)
			{
				device = System.getProperty("device.name");
			}

			// make connection
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestProperty("X_Kalador_DRM", "1.0");
			connection.setRequestProperty("X_Kalador_Device", device);
			connection.setRequestProperty("Content-Type", "text/plain");

			// get response and wait for data
			Thread.yield();
			// Only a 200 response is read; any other code, or any exception, makes the method
			// return null.
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				ic = (InputConnection) connection;
				is = ic.openDataInputStream();
				Reader reader = new InputStreamReader(is);
				StringBuffer rds = new StringBuffer();
				char[] buffer = new char[100]; // read in 100-char chunks
				int readLen = 0;
				// Reads the whole body in chunks of up to 100 chars until end of stream, decoding
				// with the platform's default encoding.
				while ((readLen = reader.read(buffer)) != -1)
				{
					rds.append(buffer, 0, readLen);
				}
				r = rds.toString();
			}
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
				if (is != null)
				{
					is.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			} catch (Throwable t)
			{
			}
		}
		// Non-null only when the full body was read.
		return r;
	}

	/**
	 * Requires the MIDlet given to start2 to be a Startup; calls onInit and then showScreen.
	 */
	public final void startGame() throws MIDletStateChangeException
	{
		((Startup) midlet).onInit();
		((Startup) midlet).showScreen();
	}

	/**
	 * Has the same Startup requirement and passes the force flag on to destroySafely.
	 */
	public final void requestDestroy(boolean force)
	{
		((Startup) midlet).destroySafely(force);
	}

}
