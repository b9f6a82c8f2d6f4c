/*
 * Loads frame files into the frame list on a background thread. For the openBPM action it submits
 * a loader at once; for other actions it may first ask which channels and which sessions the
 * frames belong to, using prompts shown on the Swing event thread. The dialog components are built
 * on this worker thread and kept in fields that the listener and prompt classes reach through the
 * worker passed to them. Each prompt is a handshake: waitingForDialog is raised, a Runnable is
 * queued with invokeLater, and this thread polls every 10 ms until the flag drops. The chosen
 * names then go to a FrameListUpdater submitted to the primary executor, and the worker waits for
 * the static finished flag before it completes.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

//The SwingWorker that will open the frames to the list
public class FrameOpenWorker extends SwingWorker
{
	/**
	 * Passed unchanged to whichever FrameListUpdater is created and not read anywhere else.
	 */
	private File[]files;//Holds the list of files about to be loaded to the list
	/**
	 * Compared against literal action names to decide whether a prompt offers an "all" option,
	 * which listeners are attached and, for the master and other-processed actions, which frame
	 * type is loaded.
	 */
	private String action;//Holds the name of the action invoking this SwingWorker

	/**
	 * Passed to every loader, and read by ResetWaitFlagTask when it updates the list busy state
	 * after a cancelled channel prompt.
	 */
	boolean replaceExisting;

	/**
	 * Channel prompt components are fields rather than locals so the listeners and prompt
	 * Runnables created with this worker can reach them; openFrames sets them to null once the
	 * choice has been read.
	 */
	JCheckBox allChannelsBox;
	JCheckBox filterHeaderBox;
	JTextField customChannelField;
	JCheckBox[]channelBoxes;

	/**
	 * Session prompt components, shared the same way; the session Runnables read sessionBoxes,
	 * customSessionField, onlyOneSessionBox and allSessionsBox through their listener's owner to
	 * keep the choices exclusive.
	 */
	JCheckBox onlyOneSessionBox;
	JCheckBox allSessionsBox;
	JTextField customSessionField;
	JCheckBox[]sessionBoxes;

	/**
	 * Its action command, not the action field, selects the loader for lights, darks, flats,
	 * biases and dark flats.
	 */
	private ActionEvent actionEvent;

	/**
	 * Static completion flag: the constructor lowers it and openFrames spins until it is true, and
	 * nothing in this class ever raises it.
	 */
	public static boolean finished;

	/**
	 * Read after the channel prompt's wait ends: zero means proceed, and any other value abandons
	 * the load.
	 */
	int channelPromptResult;
	/**
	 * Components stacked top to bottom in the channel prompt; built in openFrames and dropped once
	 * the prompt returns.
	 */
	Object[]channelMessage;

	private static final String channelTitle = "To which channel do we need to assign the frame(s)?";

	/**
	 * Handshake between this background thread and Runnables queued on the event thread: raised
	 * before each invokeLater, then polled every 10 ms until lowered, as ResetWaitFlagTask does.
	 */
	boolean waitingForDialog;

	private static final String noChannelTitle = "No channel was selected";
	/**
	 * One static text area serves every no-channel notice; openFrames restyles it before each use.
	 */
	static final JTextArea noChannelArea =
		new JTextArea
			(
				"No channel was selected." + System.lineSeparator() +
					System.lineSeparator() +	"APP will now try to assign an appropriate channel."
			);

	/**
	 * Same convention as channelPromptResult: a nonzero value cancels, and nothing is loaded.
	 */
	int sessionPromptResult;
	Object[]sessionMessage;

	private static final String sessionTitle = "To which session do we need to assign the frame(s)?";

	private static final String noSessionTitle = "No session was selected";
	/**
	 * Static notice shown when sessions are enabled but none was picked; the load is then
	 * abandoned.
	 */
	static final JTextArea noSessionArea =
		new JTextArea
			(
				"No session was selected," + System.lineSeparator() + "so the frames are not loaded." +
					System.lineSeparator() + System.lineSeparator() + "Please load the frames again" +
					System.lineSeparator() + "and assign a session."
			);

	/**
	 * Set only in the openBPM branch, recording that AstroPixelProcessor.clearedForBpmBox was
	 * checked before openFrames unchecked it.
	 */
	public static boolean restoreChannelCheck = false;

	/**
	 * Lowering finished here means the final wait in openFrames ends only after a later signal
	 * raises it.
	 */
	public FrameOpenWorker(File[]files, String action, boolean replaceExisting, ActionEvent actionEvent)
	{
		this.files = files;
		this.action = action;
		this.replaceExisting = replaceExisting;
		this.actionEvent = actionEvent;
		finished = false;
	}

	//The actual loader
	protected Void openFrames() throws InterruptedException
	{
		// Every shared component field is reset so the listeners and prompts see no widgets from
		// an earlier run; channels and sessions stay null unless a prompt fills them, and null is
		// what the loader receives when a prompt is skipped.
		allChannelsBox = null;
		filterHeaderBox = null;
		onlyOneSessionBox = null;
		allSessionsBox = null;
		customChannelField = null;
		channelBoxes = null;
		customSessionField = null;
		sessionBoxes = null;
		String[] channels = null;
		String[] sessions = null;
		Object trash;

		// openBPM skips both prompts and loads with frameTypes[6] and null channels and sessions.
		if ("openBPM".equals(action))
		{
			if (AstroPixelProcessor.clearedForBpmBox.isSelected())
			{
				restoreChannelCheck = true;
				AstroPixelProcessor.clearedForBpmBox.setSelected(false);
			}

			FrameListUpdater quickLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[6],
					replaceExisting, false, false, false, channels, sessions, false);

			// The loader is registered as its own property change listener before it is submitted,
			// the same pattern every loader below follows.
			quickLoader.addPropertyChangeListener(quickLoader);
			AstroPixelProcessor.primaryExecutor.submit(quickLoader);
		}
		else
		{
			// The channel prompt runs only in multi-channel mode; otherwise channels stays null.
			if (AstroPixelProcessor.multiChannelCheckBox.isSelected())
			{
				channelMessage = null;
				JTextArea refCA = new JTextArea();
				refCA.setFont(AstroPixelProcessor.dialogFont);
				refCA.setBackground(Color.DARK_GRAY);
				refCA.setForeground(new Color(204, 255, 255));

				if ("OpenLights".equals(action))
				{
					refCA.append
						(
							"To which channel/filter do we need to assign the light frame(s)?" + System.lineSeparator()
								+ System.lineSeparator()+ "Please be aware, that you can assign light frames only to 1 channel/filter"
								+ System.lineSeparator()+ System.lineSeparator()+ "Click on OK to confirm the chosen channel/filter."
								+ System.lineSeparator() + System.lineSeparator() +
								"Click on CANCEL, to abort adding the selected files to any channel/filter..."
						);
				}
				else
				{
					refCA.append
						(
							"To which channel/filter do we need to assign the frame(s)?" +
								System.lineSeparator() + System.lineSeparator()+
								"Click on OK to confirm the chosen channel/filter." + System.lineSeparator() + System.lineSeparator()+
								"Click on CANCEL, to abort adding the selected files to any channel/filter..."
						);
				}

				// Counts entries of MainWindow.pendingRows that are neither a filter name nor "all
				// channels"; each gets its own box ahead of the standard filters. Example:
				// pendingRows {"all channels","Ha","L"} with filterNames {"L","R","G","B"} gives
				// extraChannels 1 and totalNumberOfChannels 5. A repeated extra entry is counted,
				// and later boxed, once per occurrence.
				int extraChannels = 0;

				for (int i = 0; i < MainWindow.pendingRows.size(); i++)
				{
					boolean match = false;

					for (int j = 0; j < MainWindow.filterNames.length; j++)
					{
						if (MainWindow.pendingRows.get(i).equals(MainWindow.filterNames[j]) | MainWindow.pendingRows.get(i).equals("all channels"))
						{
							match = true;
							break;
						}
					}

					if (match == false)
					{
						extraChannels++;
					}
				}

				int totalNumberOfChannels = extraChannels + MainWindow.filterNames.length;

				// Three header slots, one slot per channel box, then three footer slots. For the
				// example: 0 text, 1 "all channels" box, 2 label, 3 Ha, 4 to 7 L R G B, 8 label, 9
				// custom field, 10 FILTER box. For OpenLights slot 1 stays null because no all box
				// is made.
				channelMessage = new Object[3 + totalNumberOfChannels + 3];
				channelMessage[0] = refCA;
				allChannelsBox = null;

				if (!"OpenLights".equals(action))
				{
					allChannelsBox = new JCheckBox("all channels");
					allChannelsBox.setFont(AstroPixelProcessor.dialogFont);
					channelMessage[1] = allChannelsBox;
				}

				JLabel lb = new JLabel("Choose the channel for the frames:");
				lb.setFont(AstroPixelProcessor.dialogFont);
				channelMessage[2] = lb;

				channelBoxes = new JCheckBox[totalNumberOfChannels];
				// Reset so this second pass reuses it as the next free box index; the pass must
				// select exactly the entries the counting pass did, or the arrays would be
				// mis-sized.
				extraChannels = 0;

				for (int i = 0; i < MainWindow.pendingRows.size(); i++)
				{
					boolean match = false;

					for (int j = 0; j < MainWindow.filterNames.length; j++)
					{
						if (MainWindow.pendingRows.get(i).equals(MainWindow.filterNames[j]) | MainWindow.pendingRows.get(i).equals("all channels"))
						{
							match = true;
							break;
						}
					}

					if (match == false)
					{
						channelBoxes[extraChannels] = new JCheckBox(MainWindow.pendingRows.get(i));
						channelBoxes[extraChannels].setFont(AstroPixelProcessor.dialogFont);
						channelMessage[3 + extraChannels] = channelBoxes[extraChannels];
						extraChannels++;
					}
				}

				// Standard filters follow the extra channels, so channelBoxes[i + extraChannels]
				// holds filterNames[i].
				for (int i = 0; i < MainWindow.filterNames.length; i++)
				{
					channelBoxes[i + extraChannels] = new JCheckBox(MainWindow.filterNames[i]);
					channelBoxes[i + extraChannels].setFont(AstroPixelProcessor.dialogFont);
					channelMessage[3 + extraChannels + i] = channelBoxes[i + extraChannels];
				}

				lb = new JLabel("provide a custom channel:");
				lb.setFont(AstroPixelProcessor.dialogFont);
				channelMessage[3 + extraChannels + MainWindow.filterNames.length] = lb;

				// Checked by default, so header metadata may decide the channel; the calibration
				// actions below uncheck it.
				filterHeaderBox = new JCheckBox("apply \"FILTER\" header tag or assign RGB/MONO");
				filterHeaderBox.setFont(AstroPixelProcessor.dialogFont);
				filterHeaderBox.setSelected(true);
				// The custom text field goes in the slot at +1 under its label, and this box at +2
				// below it.
				channelMessage[3 + extraChannels + MainWindow.filterNames.length + 2] = filterHeaderBox;

				customChannelField = new JTextField(10);
				customChannelField.setFont(AstroPixelProcessor.dialogFont);
				channelMessage[3 + extraChannels + MainWindow.filterNames.length + 1] = customChannelField;

				// The FILTER box listener is attached for every action; the other listeners depend
				// on whether light frames are being opened.
				FilterBoxListener filterListener = new FilterBoxListener(this);
				filterHeaderBox.addActionListener(filterListener);

				// Non-light prompts allow several channels plus the all box;
				// ChannelSelectListener, AllChannelsListener and CustomChannelKeyListener receive
				// this worker to coordinate the boxes.
				if (!"OpenLights".equals(action))
				{
					for (int i = 0; i < totalNumberOfChannels; i++)
					{
						ChannelSelectListener channelSelectListener = new ChannelSelectListener(this, i);
						channelBoxes[i].addActionListener(channelSelectListener);
					}

					AllChannelsListener allListener = new AllChannelsListener(this);
					allChannelsBox.addActionListener(allListener);

					CustomChannelKeyListener ccl = new CustomChannelKeyListener(this);
					customChannelField.addKeyListener(ccl);
				}

				// Light frames get the Light listeners instead, matching the prompt text that
				// lights go to only one channel.
				if ("OpenLights".equals(action))
				{
					for (int i = 0; i < totalNumberOfChannels; i++)
					{
						LightChannelSelectListener channelSelectListener = new LightChannelSelectListener(this, i);
						channelBoxes[i].addActionListener(channelSelectListener);
					}

					LightCustomChannelKeyListener ccl = new LightCustomChannelKeyListener(this);
					customChannelField.addKeyListener(ccl);
				}

				// Darks, biases, dark flats and their masters default to all channels with header
				// tags off; allChannelsBox is non-null here because none of these actions is
				// OpenLights.
				if ("OpenDarks".equals(action) || "OpenBiass".equals(action) || "OpenDarkFlats".equals(action) ||
					"OpenMasterDark".equals(action) || "OpenMasterDarkFlat".equals(action) ||
					"OpenMasterBiass".equals(action))
				{
					allChannelsBox.setSelected(true);
					filterHeaderBox.setSelected(false);
				}

				// The prompt is shown on the event thread while this worker blocks until
				// waitingForDialog is lowered.
				waitingForDialog = true;
				ChannelAssignPrompt worker = new ChannelAssignPrompt(this);
				SwingUtilities.invokeLater(worker);

				while (waitingForDialog)
				{
					Thread.sleep(10);
				}

				channelMessage = null;
				refCA = null;
				trash = null;
				lb = null;

				// Cancelled: the widgets are dropped, ResetWaitFlagTask restores the list busy
				// state on the event thread, this thread waits for it, and nothing is loaded.
				if (channelPromptResult != 0)
				{
					allChannelsBox = null;
					channelBoxes = null;
					customChannelField = null;
					filterListener = null;

					waitingForDialog = true;
					ResetWaitFlagTask trt = new ResetWaitFlagTask(this);
					SwingUtilities.invokeLater(trt);

					while (waitingForDialog)
					{
						Thread.sleep(10);
					}

					return null;
				}

				// The all box overrides individual choices; checking OpenLights first keeps the
				// null allChannelsBox from being read for lights.
				if (!"OpenLights".equals(action) && allChannelsBox.isSelected())
				{
					channels = new String[1];
					channels[0] = "all channels";
				}
				else
				{
					// A TreeSet ordered by ChannelComparator drops duplicate names and fixes their
					// order; the custom field's text joins the set only when non-empty.
					ChannelComparator channelComparator = new ChannelComparator(this);
					TreeSet<String> sortedChannels = new TreeSet<>(channelComparator);

					for (int i = 0; i < channelBoxes.length; i++)
					{
						if (channelBoxes[i].isSelected())
						{
							sortedChannels.add(channelBoxes[i].getText());
						}
					}

					String cusCh = customChannelField.getText();

					if (cusCh.length() != 0)
						sortedChannels.add(cusCh);

					if (sortedChannels.size() > 0)
					{
						channels = new String[sortedChannels.size()];
						Iterator<String> it = sortedChannels.iterator();

						int count = 0;

						while (it.hasNext())
						{
							channels[count] = it.next();
							count++;
						}
					}
					else
					{
						// Nothing chosen: if header tags are also off, a notice is shown and the
						// FILTER box is checked again, so the step below turns channels into just
						// the metadata marker.
						channels = null;

						if (!(filterHeaderBox == null))
						{
							if (!filterHeaderBox.isSelected())
							{
								noChannelArea.setFont(AstroPixelProcessor.dialogFont);
								noChannelArea.setBackground(Color.DARK_GRAY);
								noChannelArea.setForeground(new Color(204, 255, 255));
								waitingForDialog = true;
								NoChannelNotice noChannelT = new NoChannelNotice(this);
								SwingUtilities.invokeLater(noChannelT);

								while (waitingForDialog)
								{
									Thread.sleep(10);
								}

								filterHeaderBox.setSelected(true);
							}
						}
					}

					sortedChannels = null;
					Iterator trash2 = null;
				}

				allChannelsBox = null;
				channelBoxes = null;
				customChannelField = null;
				filterListener = null;

				// With header tags on, the literal useChannelMetaDataString is appended as a
				// marker unless "all channels" was chosen. Example: {"Ha","L"} becomes
				// {"Ha","L","useChannelMetaDataString"}, null becomes
				// {"useChannelMetaDataString"}, and {"all channels"} is left alone.
				if (!(filterHeaderBox == null))
				{
					// if the "FILTER" header tag box is selected, the channel metadata also decides the channel
					if (filterHeaderBox.isSelected())
					{
						//user selected at least one channel
						if (channels != null)
						{
							boolean allChannelsSelected = false;

							for(int i = channels.length; --i >= 0;)
							{
								if(channels[i].equals("all channels"))
								{
									allChannelsSelected = true;
									break;
								}
							}

							//user did not select "all channels"
							if(!allChannelsSelected)
							{
								// The copy is one element longer so the marker takes the last
								// slot.
								String[] channelsWithMetadata = new String[channels.length + 1];

								for(int i = channels.length; --i >= 0;)
								{
									channelsWithMetadata[i] = channels[i];
								}

								channelsWithMetadata[channels.length] = "useChannelMetaDataString";
								channels = null;
								channels = channelsWithMetadata;
								channelsWithMetadata = null;
							}
						}
						else
						{
							channels = new String[1];
							channels[0] = "useChannelMetaDataString";
						}
					}
				}
			}

			// Session prompt, built only in multi-session mode and laid out like the channel one;
			// extra boxes come from MainWindow.selectedRows entries that are neither in
			// sessionNames nor "all sessions".
			if (AstroPixelProcessor.multiSessionCheckBox.isSelected())
			{
				sessionMessage = null;
				JTextArea refSA = new JTextArea();
				refSA.setFont(AstroPixelProcessor.dialogFont);
				refSA.setBackground(Color.DARK_GRAY);
				refSA.setForeground(new Color(204, 255, 255));

				if ("OpenLights".equals(action))
				{
					refSA.append
						(
							"To which session do we need to assign the frame(s)?" + System.lineSeparator() +
								System.lineSeparator()+ "Please be aware, that you can assign light frames only to 1 session"
								+ System.lineSeparator()+ System.lineSeparator()+ "Click on OK to confirm the chosen session." +
								System.lineSeparator() + System.lineSeparator()+
								"Click on CANCEL, to abort adding the selected files to any session..."
						);
				}
				else
				{
					refSA.append
						(
							"To which session do we need to assign the frame(s)?" +
								System.lineSeparator() + System.lineSeparator()+ "Click on OK to confirm the chosen session." +
								System.lineSeparator() + System.lineSeparator()+
								"Click on CANCEL, to abort adding the selected files to any session..."
						);
				}

				int extraSessions = 0;

				for (int i = 0; i < MainWindow.selectedRows.size(); i++)
				{
					boolean match = false;

					for (int j = 0; j < MainWindow.sessionNames.length; j++)
					{
						if (MainWindow.selectedRows.get(i).equals(MainWindow.sessionNames[j]) | MainWindow.selectedRows.get(i).equals("all sessions"))
						{
							match = true;
							break;
						}
					}

					if (match == false)
					{
						extraSessions++;
					}
				}

				int totalNumberOfSessions = extraSessions + MainWindow.sessionNames.length;

				// Three header slots and one slot per session box, followed by the label, custom
				// field and only-one box at +0, +1 and +2 after the last box.
				sessionMessage = new Object[3 + totalNumberOfSessions + 3];
				sessionMessage[0] = refSA;

				if (!"OpenLights".equals(action))
				{
					allSessionsBox = new JCheckBox("all sessions");
					allSessionsBox.setFont(AstroPixelProcessor.dialogFont);
					sessionMessage[1] = allSessionsBox;
				}

				JLabel lb = new JLabel("Choose the session for the frames:");
				lb.setFont(AstroPixelProcessor.dialogFont);
				sessionMessage[2] = lb;

				sessionBoxes = new JCheckBox[totalNumberOfSessions];
				extraSessions = 0;

				for (int i = 0; i < MainWindow.selectedRows.size(); i++)
				{
					boolean match = false;

					for (int j = 0; j < MainWindow.sessionNames.length; j++)
					{
						if (MainWindow.selectedRows.get(i).equals(MainWindow.sessionNames[j]) | MainWindow.selectedRows.get(i).equals("all sessions"))
						{
							match = true;
							break;
						}
					}

					if (match == false)
					{
						sessionBoxes[extraSessions] = new JCheckBox(MainWindow.selectedRows.get(i));
						sessionBoxes[extraSessions].setFont(AstroPixelProcessor.dialogFont);
						sessionMessage[3 + extraSessions] = sessionBoxes[extraSessions];
						extraSessions++;
					}
				}

				for (int i = 0; i < MainWindow.sessionNames.length; i++)
				{
					sessionBoxes[i + extraSessions] = new JCheckBox(MainWindow.sessionNames[i]);
					sessionBoxes[i + extraSessions].setFont(AstroPixelProcessor.dialogFont);
					sessionMessage[3 + extraSessions + i] = sessionBoxes[i + extraSessions];
				}

				lb = new JLabel("provide a custom session:");
				lb.setFont(AstroPixelProcessor.dialogFont);
				sessionMessage[3 + extraSessions + MainWindow.sessionNames.length] = lb;

				customSessionField = new JTextField(10);
				customSessionField.setFont(AstroPixelProcessor.dialogFont);

				// Checked by default, so confirming without changes loads into
				// MainWindow.onlyOneSessionsString.
				onlyOneSessionBox = new JCheckBox("only 1 session");
				onlyOneSessionBox.setFont(AstroPixelProcessor.dialogFont);
				onlyOneSessionBox.setSelected(true);

				sessionMessage[3 + extraSessions + MainWindow.sessionNames.length + 1] = customSessionField;
				sessionMessage[3 + extraSessions + MainWindow.sessionNames.length + 2] = onlyOneSessionBox;

				// Light frames get the Light listeners; other actions also wire the all-sessions
				// box. The session Runnables such as SessionExclusiveUpdater use these same box
				// fields through their listener to uncheck conflicting choices.
				if ("OpenLights".equals(action))
				{
					for (int i = 0; i < totalNumberOfSessions; i++)
					{
						LightSessionBoxListener lesl = new LightSessionBoxListener(this, i);
						sessionBoxes[i].addActionListener(lesl);
					}

					LightCustomSessionKeyListener lcskl = new LightCustomSessionKeyListener(this);
					customSessionField.addKeyListener(lcskl);

					LightOnlyOneSessionListener ool = new LightOnlyOneSessionListener(this);
					onlyOneSessionBox.addActionListener(ool);
				}
				else
				{
					AllSessionsListener allSessListen = new AllSessionsListener(this);
					allSessionsBox.addActionListener(allSessListen);

					for (int i = 0; i < totalNumberOfSessions; i++)
					{
						SessionSelectListener sessselListen = new SessionSelectListener(this, i);
						sessionBoxes[i].addActionListener(sessselListen);
					}

					CustomSessionKeyListener csskl = new CustomSessionKeyListener(this);
					customSessionField.addKeyListener(csskl);

					OnlyOneSessionListener ool = new OnlyOneSessionListener(this);
					onlyOneSessionBox.addActionListener(ool);
				}

				// Same handshake as the channel prompt.
				waitingForDialog = true;
				SessionAssignPrompt worker = new SessionAssignPrompt(this);
				SwingUtilities.invokeLater(worker);

				while (waitingForDialog)
				{
					Thread.sleep(10);
				}

				sessionMessage = null;
				refSA = null;
				trash = null;
				lb = null;

				// Cancelled: FrameClearTask is queued and awaited, nothing is loaded, and any
				// channels chosen earlier are discarded.
				if (sessionPromptResult != 0)
				{
					allSessionsBox = null;
					onlyOneSessionBox = null;
					sessionBoxes = null;
					customSessionField = null;

					waitingForDialog = true;
					FrameClearTask frt = new FrameClearTask(this);
					SwingUtilities.invokeLater(frt);

					while (waitingForDialog)
					{
						Thread.sleep(10);
					}

					return null;
				}

				// Order of precedence: the all box, then the only-one box, then the sorted
				// individual and custom sessions.
				if (!"OpenLights".equals(action) && allSessionsBox.isSelected())
				{
					sessions = new String[1];
					sessions[0] = "all sessions";
				}
				else
				{
					if (onlyOneSessionBox.isSelected())
					{
						sessions = new String[1];
						sessions[0] = MainWindow.onlyOneSessionsString;
					}
					else
					{
						SessionComparator sessionComparator = new SessionComparator(this);
						TreeSet<String> sortedSessions = new TreeSet<>(sessionComparator);

						for (int i = 0; i < sessionBoxes.length; i++)
						{
							if (sessionBoxes[i].isSelected())
							{
								sortedSessions.add(sessionBoxes[i].getText());
							}
						}

						String cusSess = customSessionField.getText();

						if (cusSess.length() != 0)
						{
							sortedSessions.add(cusSess);
						}

						if (sortedSessions.size() > 0)
						{
							sessions = new String[sortedSessions.size()];
							Iterator<String> it = sortedSessions.iterator();

							int count = 0;

							while (it.hasNext())
							{
								sessions[count] = it.next();
								count++;
							}

							sortedSessions = null;
							it = null;
						}
						else
						{
							// No session at all: unlike the channel case there is no fallback, so
							// after the notice FrameResetTask runs and the load stops.
							noSessionArea.setFont(AstroPixelProcessor.dialogFont);
							noSessionArea.setBackground(Color.DARK_GRAY);
							noSessionArea.setForeground(new Color(204, 255, 255));
							waitingForDialog = true;

							NoSessionNotice noSessT = new NoSessionNotice(this);
							SwingUtilities.invokeLater(noSessT);

							while (waitingForDialog)
							{
								Thread.sleep(10);
							}

							allSessionsBox = null;
							onlyOneSessionBox = null;
							trash = sessionBoxes = null;
							trash = customSessionField = null;

							waitingForDialog = true;
							FrameResetTask ft = new FrameResetTask(this);
							SwingUtilities.invokeLater(ft);

							while (waitingForDialog)
							{
								Thread.sleep(10);
							}

							return null;
						}
					}
				}

				allSessionsBox = null;
				onlyOneSessionBox = null;
				sessionBoxes = null;
				customSessionField = null;
			}
		}

		// Each channel name, the metadata marker included, passes through
		// FrameListUpdater.resolveChannel before loading.
		if(!(channels == null))
		{
			int channelCount = channels.length;

			for (int i = 0; i < channelCount; i++)
			{
				channels[i] = FrameListUpdater.resolveChannel(channels[i]);
			}
		}

		// The first five frame types are matched on the event's action command and the masters and
		// other processed frames on the action field; each picks its own frameTypes entry, and if
		// none matches no loader is submitted.
		if ("OpenLights".equals(actionEvent.getActionCommand()))
		{
			FrameListUpdater lightLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[0],
					replaceExisting, false, false, false, channels, sessions, false);

			lightLoader.addPropertyChangeListener(lightLoader);
			AstroPixelProcessor.primaryExecutor.submit(lightLoader);
		}
		else if ("OpenDarks".equals(actionEvent.getActionCommand()))
		{
			FrameListUpdater darkLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[2],
					replaceExisting, false, false, false, channels, sessions, false);

			darkLoader.addPropertyChangeListener(darkLoader);
			AstroPixelProcessor.primaryExecutor.submit(darkLoader);
		}
		else if ("OpenFlats".equals(actionEvent.getActionCommand()))
		{
			FrameListUpdater flatLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[1],
					replaceExisting, false, false, false, channels, sessions, false);

			flatLoader.addPropertyChangeListener(flatLoader);
			AstroPixelProcessor.primaryExecutor.submit(flatLoader);
		}
		else if ("OpenBiass".equals(actionEvent.getActionCommand()))
		{
			FrameListUpdater biasLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[3],
					replaceExisting, false, false, false, channels, sessions, false);

			biasLoader.addPropertyChangeListener(biasLoader);
			AstroPixelProcessor.primaryExecutor.submit(biasLoader);
		}
		else if ("OpenDarkFlats".equals(actionEvent.getActionCommand()))
		{
			FrameListUpdater darkFlatLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[11],
					replaceExisting, false, false, false, channels, sessions, false);

			darkFlatLoader.addPropertyChangeListener(darkFlatLoader);
			AstroPixelProcessor.primaryExecutor.submit(darkFlatLoader);
		}
		else if ("OpenMasterFlat".equals(action))
		{
			FrameListUpdater masterFlatLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[7],
					replaceExisting, false, false, false, channels, sessions, false);

			masterFlatLoader.addPropertyChangeListener(masterFlatLoader);
			AstroPixelProcessor.primaryExecutor.submit(masterFlatLoader);
		}
		else if ("OpenMasterDark".equals(action))
		{
			FrameListUpdater masterDarkLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[8],
					replaceExisting, false, false, false, channels, sessions, false);

			masterDarkLoader.addPropertyChangeListener(masterDarkLoader);
			AstroPixelProcessor.primaryExecutor.submit(masterDarkLoader);
		}
		else if ("OpenMasterDarkFlat".equals(action))
		{
			FrameListUpdater masterDarkFlatLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[12],
					replaceExisting, false, false, false, channels, sessions, false);

			masterDarkFlatLoader.addPropertyChangeListener(masterDarkFlatLoader);
			AstroPixelProcessor.primaryExecutor.submit(masterDarkFlatLoader);
		}
		else if ("OpenMasterBiass".equals(action))
		{
			FrameListUpdater masterBiasLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[9],
					replaceExisting, false, false, false, channels, sessions, false);

			masterBiasLoader.addPropertyChangeListener(masterBiasLoader);
			AstroPixelProcessor.primaryExecutor.submit(masterBiasLoader);
		}
		else if ("OpenOtherProcessed".equals(action))
		{
			FrameListUpdater otherProcessedLoader =
				new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[4],
					replaceExisting, false, false, false, channels, sessions, false);

			otherProcessedLoader.addPropertyChangeListener(otherProcessedLoader);
			AstroPixelProcessor.primaryExecutor.submit(otherProcessedLoader);
		}

		//wait until loading is flagged as finished
		while(!finished)
		{
			// The worker stays blocked until finished is set true outside this class; interrupts
			// are caught and ignored, so the wait keeps going.
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException ie){}
		}

		return null;
	}

	@Override
	public void done()
	{
		// get rethrows what openFrames threw: an ExecutionException is shown in a module error
		// dialog, while interruption and cancellation are ignored.
		try
		{
			get();
		}
		catch (InterruptedException ie)
		{
		}
		catch (ExecutionException ee)
		{
			ModuleErrorDialog.showModuleError(ee, new String("ActualOpenImageLoaderTask"));
		}
		catch (CancellationException ce)
		{
		}

	}

	@Override
	protected Object doInBackground() throws InterruptedException
	{
		// All the work happens in openFrames, whose result is always null.
		return openFrames();
	}
}
