/*
 * Shows a saved chat's received and sent text from a call log entry in two edit fields, and lets
 * the user write it to a text file in the app's external files directory or clear it from the call
 * history. The save and delete buttons each open a yes/no dialog, held in confirmDialog so the
 * back key can dismiss it. A completed save, a confirmed delete and back all leave through
 * returnToList. On a tablet that puts a placeholder in the detail pane and refreshes the history
 * list; on a phone it swaps back to the previous view and destroys this one.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

/**
 * Handles viewing and saving chat history
 */
public class SavedChatTabView extends BaseTabView {

	/**
	 * Entry whose chat is shown; when null the fields keep their layout text and delete only
	 * returns to the list.
	 */
	private CallLogItem item = null;
	/**
	 * Open confirmation dialog, kept so onBackPressed can dismiss it; the No buttons and delete's
	 * Yes set it back to null.
	 */
	private AlertDialog confirmDialog = null;

	public SavedChatTabView(CallLogItem item)
	{
		super();
		this.item = item;
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.saved_chat_tabview;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		View backButton = activity.findViewById(R.id.btn_saved_chat_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				returnToList();
			}
		});
	
		final Core core = Core.getInstance();
		
		final EditText receivedEditText = (EditText) activity.findViewById(R.id.edit_saved_chat_incoming_text);
		final EditText sentEditText = (EditText) activity.findViewById(R.id.edit_saved_chat_outgoing_text);
		Settings settings = Core.getInstance().getSettings();
		
		// Apply chat colors and sizes unless on a phone with video available
		if (core.isTablet() || !core.isVideoAvailable())
		{
			receivedEditText.setTextColor(settings.getReceivedTextColor());
			receivedEditText.setTextSize(settings.getTextSize(settings.getReceivedTextSize()));
			sentEditText.setTextColor(settings.getSentTextColor());
			sentEditText.setTextSize(settings.getTextSize(settings.getSentTextSize()));
			receivedEditText.setBackgroundColor(settings.getReceivedBackgroundColor());
			sentEditText.setBackgroundColor(settings.getSentBackgroundColor());
		}
		
		View saveButton = activity.findViewById(R.id.btn_saved_chat_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.label_history_save_conversation_question))
						.setCancelable(true)
						.setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Save chat to file
								Writer writer = null;
								try{
									// The name comes from the chat's start time down to the
									// second, e.g. a start at 14:05:09 ends in _140509.txt, so two
									// chats started in the same second write the same file and the
									// later save replaces the earlier.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
									String filename = sdf.format(new Date(item.getStartTime())) + ".txt";
									// UTF-8 is named explicitly so non-ASCII chat text is written
									// the same on every device.
									writer = new BufferedWriter(new OutputStreamWriter(
										    new FileOutputStream(activity.getExternalFilesDir(null) + File.separator + filename), "utf-8"));
									Log.d("myMMXtc", "Saving file to '" + activity.getExternalFilesDir(null) + File.separator + filename + "'");
									SimpleDateFormat timeFormat = new SimpleDateFormat(activity.getString(R.string.time_format));
									// The template resource holds $-prefixed placeholders; each
									// pattern escapes '$' because in a regex it would otherwise
									// match end of input.
									String textToSave = activity.getString(R.string.text_saved_conversation_display_format);
									// The address may contain '$' or '\', which replaceAll would
									// read as group references without quoting.
									textToSave = textToSave.replaceAll("\\$REMOTE_ADDRESS", Matcher.quoteReplacement(item.getDisplayAddress()));
									textToSave = textToSave.replaceAll("\\$START_TIME", timeFormat.format(new Date(item.getStartTime())));
									textToSave = textToSave.replaceAll("\\$STOP_TIME", timeFormat.format(new Date(item.getStopTime())));
									// Chat text is inserted literally, '$' and '\' must not be treated as group references
									textToSave = textToSave.replaceAll("\\$RECEIVED_TEXT", Matcher.quoteReplacement(receivedEditText.getText().toString()));
									textToSave = textToSave.replaceAll("\\$SENT_TEXT", Matcher.quoteReplacement(sentEditText.getText().toString()));
									writer.write(textToSave);
									// Closing before returnToList flushes the buffered text; if
									// writing or closing throws, the catch runs instead and the
									// view stays open.
									writer.close();
									Log.d("myMMXtc", "File saved");
									returnToList();
								}
								catch (Exception e)
								{
									// The failure is only logged, so the user sees no message and
									// can try again.
									Log.w("myMMXtc", "Caught excaption when saving chat to file", e);
									// Close the file that the failed write left open.
									if (writer != null) {
										try { writer.close(); } catch (Exception closeFailed) { }
									}
								}
							}
						})
						.setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								confirmDialog = null;
							}
						});
				confirmDialog = builder.create();
				confirmDialog.show();
			}
		});
		

		View deleteButton = activity.findViewById(R.id.btn_saved_chat_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.label_history_delete_conversation_question))
						.setCancelable(true)
						.setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The entry is kept but its chat text emptied, and the whole
								// history is saved so the clearing survives a restart.
								if (item != null)
								{
									item.setIncomingText("");
									item.setOutgoingText("");
									CallHistory.save();
								}
								confirmDialog = null;
								returnToList();
							}
						})
						.setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								confirmDialog = null;
							}
						});
				confirmDialog = builder.create();
				confirmDialog.show();
			}
		});

		if (item != null)
		{
			receivedEditText.setText(item.getIncomingText());
			sentEditText.setText(item.getOutgoingText());
		}
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Dismissing first keeps the dialog from staying on screen after this view is gone.
		if (confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		returnToList();
		return false;
	}
	
	public void returnToList()
	{
		if (Core.getInstance().isTablet())
		{
			// On a tablet nothing happens unless this view was opened from the history list.
			if (swappedFrom instanceof HistoryTabView)
			{
				HistoryTabView historyTab = (HistoryTabView)swappedFrom;
				// The placeholder replaces this view in the detail pane, then the list is rebuilt
				// so the cleared entry is shown as it is now.
				moveTo(new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_history_no_item_selected)));
				historyTab.updateListView();
			}
		}
		else
		{
			if (swappedFrom != null)
			{
				swapTo(swappedFrom);
				// The phone path destroys this view itself after swapping, since it is no longer
				// shown.
				onDestroy();
			}
		}
	}
}
