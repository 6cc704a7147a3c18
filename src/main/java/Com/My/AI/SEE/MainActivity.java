/*
 * A chat screen that sends a typed question as a JSON POST, turns the streamed reply into a list
 * of partial answers, and replays them into the chat one at a time. The user's message goes into
 * mylist and the list view right away; when the reply arrives, a TimerTask on the shared Timer
 * appends a bot entry and then overwrites it with each longer chunk. The stage field is the gate
 * between these steps: 1 lets a question be sent, and 2 blocks sending until playback ends or the
 * request fails. The whole of mylist is saved as JSON under one SharedPreferences key and restored
 * on start.
 */
package Com.My.AI.SEE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	/**
	 * A single background thread runs every playback task, and each task hands its work to the UI
	 * thread.
	 */
	private Timer _timer = new Timer();
	
	private CircleImageView circleimageview1;
	
	private LinearLayout linear1;
	private ListView listview1;
	private LinearLayout linear3;
	private TextView textview1;
	private ImageView imageview2;
	private EditText edittext1;
	private ImageView imageview1;
	
	private AlertDialog.Builder dialog;
	private RequestNetwork send;
	private SharedPreferences shared;
	
	/**
	 * Holds the current playback task, so that a newer reply or the final tick can cancel it.
	 */
	private TimerTask timer;
	
	/**
	 * Holds only the values 1 (ready) and 2 (busy). It is 0 until initializeLogic sets it to 1,
	 * and every send is refused before that.
	 */
	private double stage = 0;
	/**
	 * Reused for two things: the request body and the chunk being shown.
	 */
	private HashMap<String, Object> map = new HashMap<>();
	/**
	 * Position of the next chunk in list. It is kept as a double and cast to int for the lookup.
	 */
	private double index = 0;
	private String time = "";
	
	private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
	private Calendar calendar = Calendar.getInstance();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear1 = (LinearLayout) findViewById(R.id.linear1);
		listview1 = (ListView) findViewById(R.id.listview1);
		linear3 = (LinearLayout) findViewById(R.id.linear3);
		circleimageview1 = (CircleImageView) findViewById(R.id.circleimageview1);
		textview1 = (TextView) findViewById(R.id.textview1);
		imageview2 = (ImageView) findViewById(R.id.imageview2);
		edittext1 = (EditText) findViewById(R.id.edittext1);
		imageview1 = (ImageView) findViewById(R.id.imageview1);
		dialog = new AlertDialog.Builder(this);
		send = new RequestNetwork(this);
		// File "r" holds a single key, "mychat", with the JSON of the whole chat.
		shared = getSharedPreferences("r", Activity.MODE_PRIVATE);
		
		imageview2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				mylist.clear();
				listview1.setAdapter(new Listview1Adapter(mylist));
				listview1.setTranscriptMode(listview1.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				listview1.setStackFromBottom(true);
				((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
				// The chunks not yet shown are dropped too, so a playback ends at its next tick.
				list = new ArrayList<>();
				
				// Opens the gate right away, even if a request is still waiting for its reply.
				stage = 1;
				
			}
		});
		
		imageview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The HH:mm stamp is taken at the tap, and only user entries store it.
				time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
				if (stage == 1) {
					// Only a completely empty field is rejected, so text made only of spaces is
					// still sent.
					if (!edittext1.getText().toString().equals("")) {
						// The gate closes before the request goes out, so a second tap is refused
						// until playback ends or an error arrives.
						stage = 2;
						mymap = new HashMap<>();
						mymap.put("name", "Robin");
						mymap.put("text", edittext1.getText().toString());
						mymap.put("time", time);
						mylist.add(mymap);
						listview1.setAdapter(new Listview1Adapter(mylist));listview1.setTranscriptMode(listview1.TRANSCRIPT_MODE_ALWAYS_SCROLL);
listview1.setStackFromBottom(true);((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
						// The body has the prompt and an empty options object.
						map = new HashMap<>();
						map.put("prompt", edittext1.getText().toString());
						map.put("options", new HashMap<String, Object>());
						send.setParams(map, 1);
						send.startRequestNetwork("POST", "https://chatbot.theb.ai/api/chat-process", "", _send_request_listener);
						// The field is cleared only after its text has been copied into both the
						// chat entry and the body.
						edittext1.setText("");
						// The user message is saved now, so it is kept even if no reply arrives.
						// commit writes synchronously.
						shared.edit().putString("mychat", new Gson().toJson(mylist)).commit();
					}
					else {
						SketchwareUtil.showMessage(getApplicationContext(), "ابتدا سوال خود را وارد کنید");
					}
				}
				else {
					SketchwareUtil.showMessage(getApplicationContext(), "سوال قبلی شما در حال بررسی هست");
				}
			}
		});
		
		_send_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				try {
					// A reply that comes late, after a clear, stops the playback it overtakes.
					if (timer != null) {
						timer.cancel();
					}
					// Starting at 0 makes the first tick add a new bot entry instead of
					// overwriting the previous one.
					index = 0;
					// The response is a stream of JSON objects; join them into one array
					list = new Gson().fromJson("[".concat(_response.replace("}}\n{", "}}\n,{").concat("]")), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					// Show the growing partial answers one after another in the last bot message
					timer = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// This is the end case, index >= size. An empty list ends on
									// the first tick with no bot entry added. The final save
									// happens here, after the full answer is in mylist.
									if ((index > list.size()) || (index == list.size())) {
										shared.edit().putString("mychat", new Gson().toJson(mylist)).commit();
										index = 0;
										stage = 1;
										// This cancels only this task, not _timer, so the next
										// reply can schedule on the same Timer.
										timer.cancel();
									}
									else {
										map = list.get((int)(index));
										// Each chunk's text replaces the whole bubble. This relies
										// on the last entry of mylist being the bot entry this
										// playback added.
										if (index == 0) {
											mymap = new HashMap<>();
											mymap.put("name", "bot");
											mymap.put("text", map.get("text").toString());
											mylist.add(mymap);
										}
										else {
											mymap = new HashMap<>();
											mymap.put("name", "bot");
											mymap.put("text", map.get("text").toString());
											mylist.set(mylist.size() - 1, mymap);
										}
										// A new adapter is set on each tick, so the whole list is
										// rebound.
										listview1.setAdapter(new Listview1Adapter(mylist));
										listview1.setTranscriptMode(listview1.TRANSCRIPT_MODE_ALWAYS_SCROLL);
										listview1.setStackFromBottom(true);
										((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
										index++;
									}
								}
							});
						}
					};
					// Starts with no delay and runs every 82 ms. For example, 50 chunks fill in
					// over 4100 ms, and the 51st tick ends the playback.
					_timer.scheduleAtFixedRate(timer, 0, 82);
				}catch(Exception e) {
					// Covers a reply that cannot be parsed into the list.
					SketchwareUtil.showMessage(getApplicationContext(), "خطایی رخ داد");
					// A reply that can't be read reopens the gate too.
					stage = 1;
				}
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
				try{
					SketchwareUtil.showMessage(getApplicationContext(), "خطا در اتصال به اینترنت");
					stage = 1;
				}catch(Exception e){
					SketchwareUtil.showMessage(getApplicationContext(), "خطایی رخ داد");
				}
			}
		};
	}
	
	private void initializeLogic() {
		// The anonymous subclass adds a setter that can be chained. It gives a 35 px corner
		// radius, a 5 px black border and a white fill.
		linear1.setBackground(new GradientDrawable() { public GradientDrawable getIns(int radius, int strokeWidth, int strokeColor, int fillColor) { this.setCornerRadius(radius); this.setStroke(strokeWidth, strokeColor); this.setColor(fillColor); return this; } }.getIns(35, 5, Color.BLACK, Color.WHITE));
		linear3.setBackground(new GradientDrawable() { public GradientDrawable getIns(int radius, int strokeWidth, int strokeColor, int fillColor) { this.setCornerRadius(radius); this.setStroke(strokeWidth, strokeColor); this.setColor(fillColor); return this; } }.getIns(35, 5, Color.BLACK, Color.WHITE));
		// The gate must be opened here, because stage starts at 0.
		stage = 1;
		// An empty stored string means no chat has been saved yet, and the welcome message is
		// shown instead.
		if (!shared.getString("mychat", "").equals("")) {
			mylist = new Gson().fromJson(shared.getString("mychat", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			listview1.setAdapter(new Listview1Adapter(mylist));listview1.setTranscriptMode(listview1.TRANSCRIPT_MODE_ALWAYS_SCROLL);
listview1.setStackFromBottom(true);((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
		}
		else {
			SketchwareUtil.showMessage(getApplicationContext(), "به  robo خوش آمدید");
		}
	}
	
	
	/**
	 * Replaces the view's background with a flat rounded fill. _color must be a string that
	 * Color.parseColor accepts, such as "#81d4fa", and _radius is cut down to whole pixels.
	 */
	public void _SetRadiusToView(final View _view, final double _radius, final String _color) {
		android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
		background.setColor(Color.parseColor(_color));
		background.setCornerRadius((int)_radius);
		_view.setBackground(background);
	}
	
	
	/**
	 * Field initializers run when the object is built, so these lists exist before onCreate, even
	 * though they are declared here.
	 */
	private HashMap<String, Object> mymap = new HashMap<>();
	private ArrayList<HashMap<String, Object>> mylist = new ArrayList<>();
	private RequestNetwork.RequestListener _send_request_listener;
	
	/**
	 * Builds one bubble row for each chat entry. It keeps a reference to the list it was given,
	 * not a copy.
	 */
	public class Listview1Adapter extends BaseAdapter {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Listview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int _index) {
			return _data.get(_index);
		}
		
		@Override
		public long getItemId(int _index) {
			return _index;
		}
		
		@Override
		public View getView(final int _position, View _view, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled rows are reused. Each branch below sets the visibility of both bubbles, so
			// a reused row never shows the wrong one.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.chat, null);
			}
			
			final LinearLayout linear = (LinearLayout) _view.findViewById(R.id.linear);
			final LinearLayout linear1 = (LinearLayout) _view.findViewById(R.id.linear1);
			final LinearLayout linear2 = (LinearLayout) _view.findViewById(R.id.linear2);
			final TextView textview6 = (TextView) _view.findViewById(R.id.textview6);
			final LinearLayout linear4 = (LinearLayout) _view.findViewById(R.id.linear4);
			final LinearLayout linear7 = (LinearLayout) _view.findViewById(R.id.linear7);
			final TextView textview1 = (TextView) _view.findViewById(R.id.textview1);
			final CircleImageView circleimageview3 = (CircleImageView) _view.findViewById(R.id.circleimageview3);
			final TextView textview4 = (TextView) _view.findViewById(R.id.textview4);
			final LinearLayout linear5 = (LinearLayout) _view.findViewById(R.id.linear5);
			final LinearLayout linear6 = (LinearLayout) _view.findViewById(R.id.linear6);
			final CircleImageView circleimageview2 = (CircleImageView) _view.findViewById(R.id.circleimageview2);
			final TextView textview3 = (TextView) _view.findViewById(R.id.textview3);
			final TextView textview2 = (TextView) _view.findViewById(R.id.textview2);
			
			// A user entry gets the grey bubble with its time. Bot entries have no "time" key, so
			// only this branch reads it.
			if (_data.get(_position).get("name").toString().equals("Robin")) {
				linear1.setVisibility(View.VISIBLE);
				linear2.setVisibility(View.GONE);
				textview1.setText(_data.get(_position).get("text").toString());
				textview6.setText(_data.get(_position).get("time").toString());
				_SetRadiusToView(linear1, 35, "#e0e0e0");
				linear1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View _view) {
						// One shared builder serves every row, so the title, message and buttons
						// are set again on each click before create.
						dialog.setTitle("کپی پیام");
						dialog.setMessage("آیا میخواهید این پیام را کپی کنید؟");
						dialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int _which) {
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
								// _position is captured as final, so the dialog copies the text of
								// the row that was tapped.
								clipboard.setPrimaryClip(android.content.ClipData.newPlainText("clipboard", _data.get(_position).get("text").toString()));
							}
						});
						dialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int _which) {
								
							}
						});
						dialog.create().show();
					}
				});
			}
			else {
				// Bot entries use the light blue bubble and show no time.
				linear2.setVisibility(View.VISIBLE);
				linear1.setVisibility(View.GONE);
				textview2.setText(_data.get(_position).get("text").toString());
				_SetRadiusToView(linear2, 35, "#81d4fa");
				linear2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View _view) {
						dialog.setTitle("کپی پیام");
						dialog.setMessage("آیا میخواهید این پیام را کپی کنید؟");
						dialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int _which) {
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
								clipboard.setPrimaryClip(android.content.ClipData.newPlainText("clipboard", _data.get(_position).get("text").toString()));
							}
						});
						dialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int _which) {
								
							}
						});
						dialog.create().show();
					}
				});
			}
			
			return _view;
		}
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		// Both ends are included. For min 1 and max 6, nextInt(6) gives 0 to 5, plus 1 gives 1 to
		// 6. A max below min makes the bound 0 or less, and nextInt throws.
		return new Random().nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels. For example, 16 dp at a density of 2.0 gives 32.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// Width of the current display in pixels. Calls made at different times can return
		// different values, for example after the screen rotates.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		// Height of the current display in pixels, read the same way as the width.
		return getResources().getDisplayMetrics().heightPixels;
	}
	
}
