/*
 * Backs a ListView with the comments on one question. It holds a mixed list of rows, each tagged
 * with a "type": a comment, a status message, a load-more header, a loading header or a
 * no-comments header. The constructor shows a loading message and calls loadNext, which fetches
 * one page on a worker thread and then merges it into items on the UI thread through the shared
 * Handler, placing each page above the rows already shown. Comments can also be added one at a
 * time from JSON. A long press on a comment offers the writer's profile plus either deleting it
 * (your own comment) or reporting it, and each of these requests runs on its own background
 * thread. After most changes the ListView's height is set to the sum of its rows' heights, so
 * every row is laid out at once.
 */
package alnero.confused.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import alnero.confused.LoadProfileFragment;
import alnero.confused.MainActivity;
import alnero.confused.R;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CommentsAdapter extends BaseAdapter {

	Context context;
	ImageLoader imageLoader;
	ListView lv;
	/**
	 * Static, so it is shared by every instance: calling setListViewSuperMode on one adapter turns
	 * height fitting on or off for all of them.
	 */
	static boolean listViewSuperMode = true;
	/**
	 * Bound to the looper of the thread that builds the adapter; loadNext and the delete request
	 * rely on its posts to change items and the list on that thread.
	 */
	Handler handler = new Handler();
	View headerMoreAvailable = null;
	/**
	 * Run on the loadNext worker thread once page 1 has been requested, not on the UI thread.
	 */
	Runnable onLoadedRunnable = null;
	// Taken and tested in one step, as two worker threads may ask at once
	final AtomicBoolean loadingInProgress = new AtomicBoolean(false);
	/**
	 * Zero means the page count is not known yet; loadNext treats it as "no limit" until the first
	 * response sets it.
	 */
	int totalPages = 0;
	/**
	 * Last page requested. It is incremented before the request, so the first loadNext asks for
	 * page 1.
	 */
	int currentPage = 0;
	int questionID = 0;
	SharedPreferences prefs;
	/**
	 * Each row is a ContentValues whose "type" picks the layout in getView; a row's index here is
	 * its ListView position.
	 */
	ArrayList<ContentValues> items = new ArrayList<ContentValues>();
	
	/**
	 * With a null context nothing is set up and nothing is loaded, so every field except
	 * questionID stays at its default.
	 */
	public CommentsAdapter(Context nContext, ListView nLV, int nQuestionID) {
		 
		this.context = nContext;
		this.questionID = nQuestionID;
		
		if(context != null){
        
			imageLoader = new ImageLoader(context);
			lv = nLV;
			prefs = ConfusedSettings.getPreferences(context);
			
			// Only comment rows open a menu. The listener returns false, so the long press is
			// never reported as consumed.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
					
					ContentValues item = items.get(position);
					
					if(item != null && item.getAsString("type") == "comment"){
						
						ArrayList<String> itemsArray = new ArrayList<String>();

			             // Only the first word of the writer's name is used; a writer_name of "A
			             // B" gives "A".
			             itemsArray.add(context.getString(R.string.view_persons_profile, item.getAsString("writer_name").split(" ")[0]));

			 			 // The menu always has two entries: index 0 opens the profile, and index 1
			 			 // is delete for your own comment or report for anyone else's.
			 			 if(item.getAsInteger("user_id") == prefs.getInt("user_id", 0)){
							 itemsArray.add(context.getString(R.string.delete_comment));
			 			 } else {
							 itemsArray.add(context.getString(R.string.report_abuse));
			 			 }
						
						// This local array shadows the items field inside the listener; the dialog
						// code below uses the captured ContentValues item, not this array.
						String[] items = new String[itemsArray.size()];
						
						for(int i=0; i<itemsArray.size(); i++){
							items[i] = itemsArray.get(i);
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(true);
						builder.setItems(items, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int position) {
								 
								 switch(position){
						
									case 0:
										
										Fragment loadProfileFragment = new LoadProfileFragment();
										Bundle bundle = new Bundle();
										bundle.putInt("user_id", item.getAsInteger("user_id"));
										loadProfileFragment.setArguments(bundle);
										((MainActivity)context).navigateTo(loadProfileFragment, "profile", true);
										
									break;
									
									case 1:
										
										// Repeats the ownership test that built the menu, so index
										// 1 maps to the same action that the menu showed.
										if(item.getAsInteger("user_id") == prefs.getInt("user_id", 0)){
											
											// Dim the comment until the server confirms the deletion
											item.put("dehydrated", true);
											notifyDataSetChanged();
											
											// On a success response the row is removed on the UI
											// thread through the handler; otherwise it stays
											// dimmed and the error is only printed.
											new Thread(new Runnable(){
												public void run(){
													
													String request = ConfusedAPI.APIRequest("?type=comments&action=delete_comment&comment_id="+item.getAsInteger("comment_id"), ConfusedSettings.getToken(context));
													
													JSONObject decoded;
													
													try {
														
														decoded = new JSONObject(request);
														if(decoded.getBoolean("success")){
															handler.post(new Runnable(){
																public void run(){
																	Toast.makeText(context, R.string.comment_deleted, Toast.LENGTH_LONG).show();
																	removeComment(item.getAsInteger("comment_id"));
																}
															});
														}
														
													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											}).start();
						
										} else {
											
											// Reporting changes no rows; a toast confirms success,
											// and any failure is only printed.
											new Thread(new Runnable(){
												public void run(){
													
													String request = ConfusedAPI.APIRequest("?type=comments&action=report_abuse&comment_id="+item.getAsInteger("comment_id"), ConfusedSettings.getToken(context));
													
													JSONObject decoded;
													
													try {
														
														decoded = new JSONObject(request);
														if(decoded.getBoolean("success")){
															handler.post(new Runnable(){
																public void run(){
																	Toast.makeText(context, R.string.comment_report_sent, Toast.LENGTH_LONG).show();
																}
															});
														}
														
													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											}).start();
											
										}
									break;
								}
						    }
						});
						
						AlertDialog alert = builder.create();
						alert.setCancelable(true);
						alert.show();
			 		}
					
					return false;
				}
				
			});
			
			setMessage(context.getString(R.string.loading));
			loadNext();
		}
	}
	
	/**
	 * Ignores a comment whose comment_id is already listed, so repeated pushes of the same comment
	 * add one row. Bad JSON or a missing key throws before the row is inserted, leaving the list
	 * unchanged.
	 */
	public void addComment(String jsonString) {
		
		JSONObject decoded;
		try {
			
			decoded = new JSONObject(jsonString);
			
			int commentID = decoded.getInt("comment_id");
			
			boolean found = false;
			for(ContentValues item : items){
				if(item.containsKey("comment_id") && item.getAsInteger("comment_id") == commentID){
					found = true;
				}
			}
			
			if(!found){
				
				ContentValues comment = new ContentValues();
				comment.put("type", "comment");
				comment.put("comment_id", decoded.getInt("comment_id"));
				comment.put("question_id", decoded.getInt("question_id"));
				comment.put("user_id", decoded.getInt("user_id"));
				comment.put("text", decoded.getString("text"));
				comment.put("status", decoded.getString("status"));
				comment.put("writer_picture", decoded.getString("writer_picture"));
				comment.put("writer_name", decoded.getString("writer_name"));
				
				// New comments go above every existing row, headers included.
				addAtTheBeginning(items, comment);
				
				// A real comment replaces the loading or status message and the no-comments
				// header.
				removeMessages();
				
				setNoCommentsHeaderVisible(false);
	
				setListViewHeightBasedOnChildren(lv);
				notifyDataSetChanged();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Same parsing and duplicate check as addComment, but the comment is appended below the
	 * existing rows.
	 */
	public void addCommentAtTheEnd(String jsonString) {
		
		JSONObject decoded;
		try {
			
			decoded = new JSONObject(jsonString);
			
			boolean found = false;
			for(ContentValues item : items){
				if(item.containsKey("comment_id") && item.getAsInteger("comment_id") == decoded.getInt("comment_id")){
					found = true;
				}
			}
			
			if(!found){
				
				ContentValues comment = new ContentValues();
				comment.put("type", "comment");
				comment.put("comment_id", decoded.getInt("comment_id"));
				comment.put("question_id", decoded.getInt("question_id"));
				comment.put("user_id", decoded.getInt("user_id"));
				comment.put("text", decoded.getString("text"));
				comment.put("status", decoded.getString("status"));
				comment.put("writer_picture", decoded.getString("writer_picture"));
				comment.put("writer_name", decoded.getString("writer_name"));
				
				items.add(comment);
				
				removeMessages();
				
				setNoCommentsHeaderVisible(false);
	
				setListViewHeightBasedOnChildren(lv);
				notifyDataSetChanged();
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Replaces the whole list with a single message row, dropping all comments and headers.
	 */
	public void setMessage(String message) {

		ContentValues theItem = new ContentValues();
		theItem.put("type", "message");
		theItem.put("message", message);
		items = new ArrayList<ContentValues>();
		items.add(theItem);
		
		notifyDataSetChanged();
	}

	/**
	 * Removes any load_more rows first, so at most one exists; when shown it sits at index 0. It
	 * does not call notifyDataSetChanged, so the caller must.
	 */
	public void setMoreAvailableHeaderVisible(boolean isVisible) {
		
		if(isVisible){
			
			// Walks backwards so that removing a row does not shift rows that have not been
			// checked yet.
			for(int i=items.size()-1; i>-1; i--){
				if(items.get(i).getAsString("type").equals("load_more")){
					items.remove(i);
				}
			}

			ContentValues headerItem = new ContentValues();
			headerItem.put("type", "load_more");
			addAtTheBeginning(items, headerItem);
			
		} else {
			
			for(int i=items.size()-1; i>-1; i--){
				if(items.get(i).getAsString("type").equals("load_more")){
					items.remove(i);
				}
			}
			
		}
	}
	 
	/**
	 * Removes only the last row with this id, scanning from the end, then refreshes and resizes
	 * the list; an unknown id leaves the list unchanged.
	 */
	public void removeComment(int commentID) {
			for(int i=items.size()-1; i>-1; i--){
				if(items.get(i).containsKey("comment_id") && items.get(i).getAsInteger("comment_id").equals(commentID)){
					items.remove(i);
					notifyDataSetChanged();
					setListViewHeightBasedOnChildren(lv);
					break;
				}
			}
	}
	
	/**
	 * Same pattern as the load-more header: at most one loading row, at the top, with no notify.
	 */
	public void setLoadingHeaderVisible(boolean isVisible) {
		
		if(isVisible){
			for(int i=items.size()-1; i>-1; i--){
				if(items.get(i).getAsString("type").equals("loading")){
					items.remove(i);
				}
			}
			
			ContentValues headerItem = new ContentValues();
			headerItem.put("type", "loading");
			addAtTheBeginning(items, headerItem);
			
		} else {
			
			for(int i=items.size()-1; i>-1; i--){
				if(items.get(i).getAsString("type").equals("loading")){
					items.remove(i);
				}
			}
			
		}
	}
	
	/**
	 * Drops every message row without notifying; callers refresh afterwards.
	 */
	public void removeMessages() {
		
		for(int i=items.size()-1; i>-1; i--){
			if(items.get(i).getAsString("type").equals("message")){
				items.remove(i);
			}
		}
		
	}
	
	/**
	 * At most one no_comments row, kept at the top when shown.
	 */
	public void setNoCommentsHeaderVisible(boolean isVisible) {
		
		if(isVisible){
			
			for(int i=items.size()-1; i>-1; i--){
				if(items.get(i).getAsString("type").equals("no_comments")){
					items.remove(i);
				}
			}
			
			ContentValues headerItem = new ContentValues();
			headerItem.put("type", "no_comments");
			addAtTheBeginning(items, headerItem);
			
		} else {
			for(int i=items.size()-1; i>-1; i--){
				if(items.get(i).getAsString("type").equals("no_comments")){
					items.remove(i);
				}
			}
			
		}
	}
	
	/**
	 * Builds the new order in a copy and then refills the same list object, so the reference
	 * passed in, which is the items field at every call here, stays valid.
	 */
	public void addAtTheBeginning(ArrayList<ContentValues> items, ContentValues item) {

		ArrayList<ContentValues> newItems = new ArrayList<ContentValues>();

		newItems.add(item);	

		for(ContentValues theItem : items){
			newItems.add(theItem);	
		}
		
		items.clear();
		items.addAll(newItems);
	}
	
	/**
	 * Reverses the passed list in place, changing the caller's list, then prepends it: a page
	 * [c1,c2,c3] added to [h] gives [c3,c2,c1,h].
	 */
	public void addBulkAtTheBeginning(ArrayList<ContentValues> items, ArrayList<ContentValues> item) {

		Collections.reverse(item);
		ArrayList<ContentValues> newItems = new ArrayList<ContentValues>();

		newItems.addAll(item);	

		for(ContentValues theItem : items){
			newItems.add(theItem);	
		}
		
		items.clear();
		items.addAll(newItems);
	}
	 
	/**
	 * Only the network call runs on the new thread; parsing and every change to items are posted
	 * to the handler.
	 */
	public void loadNext() {

		new Thread(new Runnable(){
			public void run(){
				
				// If a load is already running, this call does nothing.
				if(loadingInProgress.compareAndSet(false, true)){
					
					// Past the last page, for example a third call when totalPages is 2, no
					// request is made.
					currentPage++;
					
					if(totalPages == 0 || currentPage <= totalPages){
						
						// From page 2 on, the loading row replaces the load-more row while the
						// request is out.
						if(currentPage > 1){
							handler.post(new Runnable(){
								public void run(){
									setLoadingHeaderVisible(true);
									setMoreAvailableHeaderVisible(false);
									notifyDataSetChanged();
								}
							});
						}
						
						// Blocks the worker thread until the response arrives; the result is final
						// so the posted runnable can read it.
						final String request = ConfusedAPI.APIRequest("?type=comments&action=view_comments&supports_mentions=1&question_id="+questionID+"&page="+currentPage, ConfusedSettings.getToken(context));
						
						Log.e("the request", "is: "+request);
						
						// The list changes on the UI thread only: a ListView fails when its adapter changes on another
						handler.post(new Runnable(){
						public void run(){
						JSONObject decoded;
						
						try {
	
							decoded = new JSONObject(request);
							
							if(decoded.getBoolean("success")){
								
								JSONArray commentsArray = decoded.getJSONArray("comments");
								
								// A non-empty first page replaces the loading message. An empty
								// first page keeps it, and the total_comments check below then
								// swaps it for the no-comments row.
								if(currentPage == 1 && commentsArray.length() > 0){
									items = new ArrayList<ContentValues>();
								}
								
								totalPages = decoded.getInt("total_pages");
								
								ArrayList<ContentValues> newItems = new ArrayList<ContentValues>(); 
								
								for(int i=0; i<commentsArray.length(); i++){
									
									JSONObject row = commentsArray.getJSONObject(i);
								
									ContentValues comment = new ContentValues();
									comment.put("type", "comment");
									comment.put("comment_id", row.getInt("comment_id"));
									comment.put("question_id", row.getInt("question_id"));
									comment.put("user_id", row.getInt("user_id"));
									comment.put("text", row.getString("text"));
									comment.put("status", row.getString("status"));
									comment.put("writer_picture", row.getString("writer_picture"));
									comment.put("writer_name", row.getString("writer_name"));
									
									newItems.add(comment);
									
									handler.post(new Runnable(){
										public void run(){
											notifyDataSetChanged();
										}
									});
								}
								
								addBulkAtTheBeginning(items, newItems);
								
								setLoadingHeaderVisible(false);
								
								// The load-more row is shown while pages remain; for example,
								// total_pages 3 after page 1 shows it.
								if(decoded.getInt("total_pages") > currentPage){
									setMoreAvailableHeaderVisible(true);
								} else {
									setMoreAvailableHeaderVisible(false);
								}
								
								if(decoded.getInt("total_comments") == 0){
									
									handler.post(new Runnable(){
										public void run(){
											
											setNoCommentsHeaderVisible(true);
											removeMessages();
											notifyDataSetChanged();	
										}
									});
								}
								
								handler.post(new Runnable(){
									public void run(){
										setListViewHeightBasedOnChildren(lv);
									}
								});
																
							}
							
						} catch (JSONException e) {
							
							e.printStackTrace();
							// On bad JSON the loading row is removed, and the flag is still
							// cleared below so a later loadNext can retry.
							setLoadingHeaderVisible(false);
						}
						
						notifyDataSetChanged();
						// The flag clears only after the merge on the UI thread, so calls made
						// while a response is pending are ignored.
						loadingInProgress.set(false);
						}
						});
						
					}
					
					// Runs on the worker thread right after the merge is posted, so page 1 may not
					// be on screen yet.
					if(onLoadedRunnable != null && currentPage == 1){
						onLoadedRunnable.run();
					}
					
				}
				
			}
		}).start();
	}
	
	public int getCount() {
		return items.size();
	}
	 
	/**
	 * Returns the position, not the row; code that needs the row reads items directly.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}
	 
	@Override
	public long getItemId(int position) {
		return position;
	}
	 
	/**
	 * A recycled view keeps the previous row's visibility, so every container is hidden first and
	 * one is shown by type. Any type not matched below is drawn as a comment.
	 */
	public View getView(int position, View convertView, ViewGroup viewRoot) {
		View view = convertView;

		if (convertView == null) {

			LayoutInflater inf = LayoutInflater.from(context);
			view = inf.inflate(R.layout.comment_item, null);
  
		}

		final View commentContainer = view.findViewById(R.id.comment_comment_container);
		final View messageContainer = view.findViewById(R.id.comment_message_container);
		final View loadMoreContainer = view.findViewById(R.id.comment_load_more);
		final View loadingContainer = view.findViewById(R.id.comment_loading);
		final ImageView iv = (ImageView) view.findViewById(R.id.comment_iv2);
		final TextView nameTV = (TextView) view.findViewById(R.id.comment_name);
		final TextView textTV = (TextView) view.findViewById(R.id.comment_text);
		final TextView messageTV = (TextView) view.findViewById(R.id.comment_message_tv);
		final ContentValues item = items.get(position);
		
		commentContainer.setVisibility(View.GONE);
		messageContainer.setVisibility(View.GONE);
		loadMoreContainer.setVisibility(View.GONE);
		loadingContainer.setVisibility(View.GONE);
		
		if(item.getAsString("type") == "message"){
			
			messageContainer.setVisibility(View.VISIBLE);
			messageTV.setText(item.getAsString("message"));
			
		} else if(item.getAsString("type") == "no_comments"){
			
			messageContainer.setVisibility(View.VISIBLE);
			messageTV.setText(R.string.no_comments);
			
		} else if(item.getAsString("type") == "load_more"){
			
			loadMoreContainer.setVisibility(View.VISIBLE);
			// Tapping calls loadNext; the loading flag stops repeated taps from fetching the same
			// page twice.
			loadMoreContainer.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {

					loadNext();
				}
			});
			
		} else if(item.getAsString("type") == "loading"){
			
			loadingContainer.setVisibility(View.VISIBLE);
			
		} else {
		
			commentContainer.setVisibility(View.VISIBLE);
			
			iv.setVisibility(View.VISIBLE);
            nameTV.setVisibility(View.VISIBLE);
            textTV.setVisibility(View.VISIBLE);

            imageLoader.DisplayImage(item.getAsString("writer_picture"), iv);
            
            nameTV.setText(item.getAsString("writer_name"));

           	String text = item.getAsString("text");

           	// Only text containing an anchor tag is rendered as HTML with clickable links; other
           	// text is shown as is, markup included.
           	if(text.contains("<a href")){
                textTV.setText(Html.fromHtml(text));
                textTV.setMovementMethod(LinkMovementMethod.getInstance());
           	} else {
                textTV.setText(text);
           	}
           	
			iv.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					Fragment loadProfileFragment = new LoadProfileFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("user_id", item.getAsInteger("user_id"));
					loadProfileFragment.setArguments(bundle);
					
					((MainActivity)context).navigateTo(loadProfileFragment, "profile", true);
				}
			});

			// A zero-length fill-after animation draws a row being deleted at 40% opacity. The
			// else branch resets recycled views to full opacity.
			if(item.containsKey("dehydrated") && item.getAsBoolean("dehydrated")){
				
				AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.4F );
				alpha.setDuration(0);
				alpha.setFillAfter( true );
				view.startAnimation(alpha);
				
			} else {

				AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F );
				alpha.setDuration(0);
				alpha.setFillAfter( true );
				view.startAnimation(alpha);
				
			}
			
		}

		return view;
	}
	
	/**
	 * Measures every row by calling the adapter's getView with a single reused view, then sums
	 * their heights plus the dividers: three 100px rows with a 2px divider give 304. It does
	 * nothing when super mode is off, and any exception is printed, leaving the height unchanged.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		
		  if(listViewSuperMode){
			  
			  try {
				
			    ListAdapter listAdapter = listView.getAdapter();
			    
			    if (listAdapter != null) {
	
			        // The row width is capped at the list's current width, and each row's height
			        // is measured without a limit.
			        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
			        int totalHeight = 0;
			        View view = null;
	
			        for (int i = 0; i < listAdapter.getCount(); i++) {
	
			            view = listAdapter.getView(i, view, listView);
			            // The first view gets layout params here, since rows are inflated with a
			            // null parent and have none.
			            if (i == 0 && view != null)
			                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	
			            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	
			            totalHeight += view.getMeasuredHeight();
			        }
			        
			        ViewGroup.LayoutParams params = listView.getLayoutParams();
			        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			        listView.setLayoutParams(params);
			        listView.requestLayout();
			    }
			    
			  } catch (Exception e) {
				e.printStackTrace();
			}
		  }
		}
	
	public void setOnLoaded(Runnable runnable) {
			onLoadedRunnable = runnable;
	}
	
	/**
	 * Writes the static field, changing height fitting for every adapter instance.
	 */
	public void setListViewSuperMode(boolean enabled) {
		listViewSuperMode = enabled;
	}

}
