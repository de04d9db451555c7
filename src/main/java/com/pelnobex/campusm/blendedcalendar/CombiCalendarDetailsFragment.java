/*
 * Shows the details of one calendar event as a scrolling list. onCreateView reads the event and a
 * tint colour from the arguments and then calls bindDetails. bindDetails writes the header text
 * (times, duration and description) and fills the shared items list with detail rows (location,
 * online meeting, phone, lecturer) and an optional add-to-calendar row. DetailAdapter renders
 * items as two view types. Tapping a row or one of its icon buttons calls the static handleAction
 * with an action constant, which starts a system intent or in-app navigation. A scroll listener
 * keeps a running offset that decides whether the shadow view is shown.
 */
package com.pelnobex.campusm.blendedcalendar;

import static app.helpers.text.TextAndDataHelpers.concatThree;
import static app.helpers.text.TextAndDataHelpers.concatTwoStrings;
import static app.helpers.text.TextAndDataHelpers.logExceptionMessage;
import static app.helpers.text.TextAndDataHelpers.newBuilderOf;
import static app.helpers.text.TextAndDataHelpers.newBuilderTwoStrings;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.ContentDescriptionHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CombiCalendarDetailsFragment extends Fragment
{
	/**
	 * Argument keys: the event is read back as a Serializable CalendarItem, the colour as an int.
	 */
	public static final String ARG_CALENDAR_ITEM = "_calendarItem";
	public static final String ARG_COLOUR        = "_colour";

	private CalendarItem calendarItem;
	/**
	 * Stays black when the arguments carry no colour; it tints the colour strip, the row titles
	 * and every action icon.
	 */
	private int colour = Color.BLACK;

	private RecyclerView         recyclerView;
	private CombiLinearLayoutManager layoutManager;
	private DetailAdapter        adapter;
	/**
	 * Kept as a field of the fragment instance, so it outlives a recreated view; bindDetails
	 * appends rows only while it is empty, which stops rows being added twice.
	 */
	private ArrayList<ListItem>  items = new ArrayList<>();
	private View                 shadowView;
	private SimpleDateFormat     dateFormat;
	/**
	 * Running vertical scroll position in pixels, built from scroll deltas; reset to 0 for each
	 * new view and resynced on configuration change.
	 */
	private int                  scrollOffset         = 0;
	/**
	 * Dimension in pixels used three ways: the scroll distance that shows the shadow, the side of
	 * each icon button, and the padding above the first row and below the last.
	 */
	private float                minTouchArea;
	/**
	 * Resource id of the theme's selectableItemBackground, used as the touch feedback background
	 * of the icon buttons.
	 */
	private int                  selectableBackgroundRes;
	private ContentDescriptionHelper contentDescriptionHelper = null;

	/**
	 * True when the package manager finds at least one activity for the intent; needs an attached
	 * activity.
	 */
	private boolean canHandleIntent(Intent intent)
	{
		return getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

    /**
     * A row that shows only a title and runs a single action when tapped.
     */
    private class ActionItem implements ListItem
    {
	    private String title;

	    private int actionType;


	    public ActionItem(int type, String title) {
		    actionType = type;
		    this.title = title;
	    }

	    public int getActionType() {
		    return actionType;
	    }

	    public String getTitle()
	    {
		    return title;
	    }

	    @Override
	    public int getViewType()
	    {
		    // View type 2 must match the checks in onCreateViewHolder and onBindViewHolder, which
		    // pick the action layout and holder for it.
		    return 2;
	    }
    }

	/**
	 * Example: with minTouchArea at 48 px, an offset of 30 hides the shadow and an offset of 48 or
	 * more shows it.
	 */
	private void updateShadowVisibility()
	{
		if (scrollOffset >= minTouchArea)
		{
			shadowView.setVisibility(View.VISIBLE);
		}
		else
		{
			shadowView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The running sum of deltas can drift from the real position after a configuration change,
		// so it is replaced with the value the RecyclerView computes itself.
		scrollOffset = recyclerView.computeVerticalScrollOffset();
		updateShadowVisibility();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_combi_detail, container, false);

		if (getArguments() != null)
		{
			// Arguments are read again on each view creation; when they are absent, both fields
			// keep their current values.
			calendarItem = (CalendarItem) getArguments().getSerializable(ARG_CALENDAR_ITEM);
			colour = getArguments().getInt(ARG_COLOUR, colour);
		}
		cmApp application = (cmApp) getActivity().getApplication();
		contentDescriptionHelper = new ContentDescriptionHelper(application);
		// The pattern comes from the app default "timeDateFormat" adjusted for the user's 24-hour
		// preference; it must exist before bindDetails formats any date.
		dateFormat = new SimpleDateFormat(CombiCalendarHelper.makeDateFormatStringTakeUser24hPref(getActivity(),application.defaults.getProperty("timeDateFormat")), Locale.getDefault());

		recyclerView = view.findViewById(R.id.rvItems);
		shadowView = view.findViewById(R.id.vShadow);

		layoutManager = new CombiLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		adapter = new DetailAdapter();

		// Read before the adapter binds or the decoration runs, since both size views from it.
		minTouchArea = getResources().getDimension(R.dimen.min_touch_area);

		TypedValue outValue = new TypedValue();
		// Resolving with references followed makes resourceId point at the drawable itself rather
		// than at an attribute.
		getActivity().getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, outValue, true);
	    selectableBackgroundRes = outValue.resourceId;

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		recyclerView.addItemDecoration(new SpacingDecoration());

		// A new RecyclerView starts at the top, so the offset kept from any earlier view is
		// cleared.
		scrollOffset = 0;
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Adding each dy gives the offset only as long as every scroll event arrives here.
				scrollOffset += dy;
				updateShadowVisibility();
			}
		});

		final View vColour = view.findViewById(R.id.vColour);
		vColour.setBackgroundColor(colour);
		// Content description joins the colour label with the position of this event's calendar
		// type.
		contentDescriptionHelper.setContentDescriptionValue(vColour,getString(R.string.id_calendar_type_color_) + CombiCalendarHelper.getCalendarPositionForType(getActivity(),calendarItem.getCalendarName()),null);

        // On the first build the list is empty and bindDetails adds the rows; when the view is
        // recreated, true makes it rebuild only the header text and reuse the rows already in
        // items.
        if (items.size() == 0) {
            bindDetails(view, false);
        } else {
            bindDetails(view, true);
        }

		if (calendarItem != null) {
		    // Records a page hit named after the event title.
		    application.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,calendarItem.getDesc1());
        }

		return view;
	}

	/**
	 * getViewType returns 1 for DetailItem and 2 for ActionItem; the adapter uses it both as the
	 * view type and to decide which cast is safe.
	 */
	private interface ListItem
	{
		int getViewType();
	}

    /**
     * One icon button of a detail row: the action constant passed to handleAction, a hint used as
     * the button's content description, and the drawable that gets tinted.
     */
    public class Action
	{
		private int actionType;
		private String hint;
		private int drawableRes;


		public Action(int type, String hint, int res)
		{
			actionType = type;
			this.hint = hint;
			drawableRes = res;
		}

		public int getActionType() {
			return actionType;
		}

		public int getDrawableRes()
		{
			return drawableRes;
		}

		public String getHint()
		{
			return hint;
		}
	}

	/**
	 * A titled row with description text and a list of Action buttons, which may be empty. kind is
	 * 1 for location, 2 for phone, 3 for lecturer and 4 for meeting (set in bindDetails), and
	 * onBindViewHolder chooses accessibility labels from it; kind 4 gets none.
	 */
	private class DetailItem implements ListItem
	{
		private String title;
		private String description;
		private List<Action> actions;
		private int kind;

		public DetailItem(String title, String description, List<Action> actions, int kind)
		{
			this.title = title;
			this.description = description;
			this.actions = actions;
			this.kind = kind;
		}

		public List<Action> getActions()
		{
			return actions;
		}

		public int getKind() {
			return kind;
		}

		public String getDescription()
		{
			return description;
		}

		public String getTitle()
		{
			return title;
		}

		@Override
		public int getViewType()
		{
			return 1;
		}


	}

    /**
     * Clears the action bar title, leaving the event title in the fragment's own header as the
     * only title; the host activity must be a FragmentHolder.
     */
    @Override
	public void onResume()
	{
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle("");
	}

	/**
	 * Pads the list ends by minTouchArea: above row 0 and below the last row; a one-row list gets
	 * both.
	 */
	private class SpacingDecoration extends RecyclerView.ItemDecoration
	{
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			super.getItemOffsets(outRect, view, parent, state);

			// Adapter position of the child as known to the layout manager.
			int position = parent.getLayoutManager().getPosition(view);

			if (position == 0)
			{
				outRect.top = (int) minTouchArea;
			}

			if (position == items.size() - 1)
			{
				outRect.bottom = (int) minTouchArea;
			}
		}
	}

	/**
	 * Reads the fragment's items directly and never calls a notify method; rows are added during
	 * onCreateView, before the list is laid out.
	 */
	private class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public int getItemCount()
		{
			return items.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			return items.get(position).getViewType();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
            // Every row but the last shows its divider; with 3 rows, positions 0 and 1 show it and
            // position 2 hides it.
            int viewType = items.get(position).getViewType();
            int divider = View.GONE;
            if(!(position == items.size()-1)) {
                divider = View.VISIBLE;
            }

			if (viewType == 1)
			{
                DetailViewHolder typedHolder = (DetailViewHolder) holder;
                final DetailItem detailItem = (DetailItem) items.get(position);

                typedHolder.title.setText(detailItem.getTitle());
                typedHolder.description.setText(detailItem.getDescription());
                typedHolder.divider.setVisibility(divider);
                if(detailItem.getKind() == 1){
                    contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_lbl_location),null);
                    contentDescriptionHelper.setContentDescriptionValue(typedHolder.description,getString(R.string.id_event_location),null);
                } else if (detailItem.getKind() == 2) {
                    contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_lbl_phone),null);
                    contentDescriptionHelper.setContentDescriptionValue(typedHolder.description,getString(R.string.id_phone),null);
                }  else if (detailItem.getKind() == 3) {
                    contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_lbl_lecturer),null);
                    contentDescriptionHelper.setContentDescriptionValue(typedHolder.description,getString(R.string.id_event_lecturer),null);
                }

				// Holders are recycled, so the old click listener and buttons are cleared first;
				// without this, a reused row would keep the previous row's handler and icons.
				typedHolder.itemView.setOnClickListener(null);
				typedHolder.actions.removeAllViews();
                    if (detailItem.getActions() != null) {
                        // With exactly one action the whole row is tappable as well. With two or
                        // more, such as phone with SMS and dial, only the buttons respond, and an
                        // empty list leaves the row inert.
                        if (detailItem.getActions().size() == 1) {
                            typedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleAction(CombiCalendarDetailsFragment.this, detailItem.getActions().get(0).getActionType());
                                }
                            });
                        }
                        for (int i = 0; i < detailItem.getActions().size(); i++) {
                            final Action action = detailItem.getActions().get(i);
                            ImageButton button = new ImageButton(getActivity());
                            // Square button whose side is minTouchArea.
                            button.setLayoutParams(new ViewGroup.LayoutParams((int) minTouchArea, (int) minTouchArea));
                            button.setBackgroundResource(selectableBackgroundRes);
                            Drawable drawable = getResources().getDrawable(action.getDrawableRes());
                            // SRC_ATOP paints the event colour only where the icon has pixels,
                            // keeping its shape.
                            drawable.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
                            button.setImageDrawable(drawable);
                            button.setContentDescription(action.getHint());
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleAction(CombiCalendarDetailsFragment.this, action.getActionType());
                                }
                            });
                            typedHolder.actions.addView(button);
                        }
                    }
			}
            else if (viewType == 2)
            {
                ActionViewHolder typedHolder = (ActionViewHolder) holder;
                final ActionItem actionItem = (ActionItem) items.get(position);

                typedHolder.title.setText(actionItem.getTitle());
                typedHolder.divider.setVisibility(divider);

                // An action row always runs its action when tapped.
                typedHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        handleAction(CombiCalendarDetailsFragment.this, actionItem.getActionType());
                    }
                });

                switch (actionItem.getActionType()) {
                    case ACTION_CALENDAR:
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_btn_add_to_calendar),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Dial),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_Email),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Show_on_Map),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_SMS),null);
                        break;
                    case ACTION_PHONE:
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Dial),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_Email),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Show_on_Map),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_SMS),null);
                        break;
                    case ACTION_EMAIL:
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_Email),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Show_on_Map),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_SMS),null);
                        break;
                    case ACTION_MAP:
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Show_on_Map),null);
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_SMS),null);
                        break;
                    case ACTION_SMS:
                        contentDescriptionHelper.setContentDescriptionValue(typedHolder.title,getString(R.string.id_Send_SMS),null);
                        break;
                }
                typedHolder.title.setContentDescription("");
            }
		}

		/**
		 * Inflates the detail or action layout for view type 1 or 2.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			if (viewType == 1)
			{
				View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_detail_item,parent, false);
				return new DetailViewHolder(view);

			}
            else if (viewType == 2) {
			    View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_detail_action,parent, false);
			    return new ActionViewHolder(view);
            }
            return null;
		}

		/**
		 * Looks its views up once; the title colour is set at creation because colour is fixed
		 * before the adapter is attached.
		 */
		public class DetailViewHolder extends RecyclerView.ViewHolder
		{
			public TextView title;
			public TextView description;
			public LinearLayout actions;
			public View divider;

			public DetailViewHolder(View itemView)
			{
				super(itemView);
				title = itemView.findViewById(R.id.tvTitle);
				description = itemView.findViewById(R.id.tvDescription);
				actions = itemView.findViewById(R.id.llActions);
				divider = itemView.findViewById(R.id.vDivider);

				title.setTextColor(colour);
			}
		}


        /**
         * Holder for the single-title action row, with its title tinted once on creation.
         */
        public class ActionViewHolder extends RecyclerView.ViewHolder {
			public TextView title;
			public View divider;

			public ActionViewHolder(View itemView) {
				super(itemView);
				title = itemView.findViewById(R.id.tvTitle);
				divider = itemView.findViewById(R.id.vDivider);

				title.setTextColor(colour);
			}
        }
	}

	// region implementation of actionHandler
	TextView descriptionView;
	/**
	 * This field and the description view above it are assigned in bindDetails; the fragment
	 * itself is passed to DescriptionSetter and ShowMoreClickListener.
	 */
	TextView showMoreView;

	/**
	 * Static, so listeners pass the fragment in explicitly. It dispatches on an action constant,
	 * and any other value does nothing. Every case reads f.calendarItem and needs an attached
	 * activity.
	 */
	static void handleAction(CombiCalendarDetailsFragment f, int actionType) {
		switch(actionType) {
			case ACTION_MAP:
			{
				try {
					String loc = f.calendarItem.getLocUrl();
					// A location URL is preferred over the location code; an empty URL is treated
					// like a missing one.
					if (loc != null && !loc.equals("")) {
						// resolve the location through its URL
						if (loc.contains("campusm://")) {

							// In-app URLs go through ActionBroker. If the current parser returns
							// null, the legacy parser is tried; an exception from it is logged and
							// counts as not found.
							ActionBroker actionBroker = new ActionBroker(f.getActivity());
							ActionBroker.ActionInstance action = actionBroker.parseUrlAction(loc);
							if (action == null) {
								try {
									action = actionBroker.parseUrlActionLegacy(loc);
								} catch (Exception e) {
									Dbg.e("CombiCalendarDetailsFragment : case ACTION_MAP : ", e.getMessage() + "");
								}
							}

							if (action != null)
								((FragmentHolder) f.getActivity()).performAction(action);
							else
								Toast.makeText(f.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
						} else {
							// Any other URL goes to whatever activity views it.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(loc));
							f.startActivity(i);
						}
					} else {
						// otherwise look the location up by its location code
						if (f.calendarItem.getLocCode() != null) {

							cmApp application = (cmApp) f.getActivity().getApplication();


							// location codes may hold several values separated by "%,%"; the first one is used
							String locCode = f.calendarItem.getLocCode();
							String[] split = locCode.split("%,%");
							// Example: a code "A12%,%B7" gives posCode "A12".
							String posCode = split.length > 0 ? split[0] : locCode;
							// A null map means the position code is unknown, which ends in the
							// not-found toast.
							HashMap<String, String> data = application.dh.getLocFromPosCode(posCode, application.profileId);
							if (data != null) {
								// The bundle passes the looked-up posCode and mapCode to the
								// host's navigate call.
								Bundle bundle = new Bundle();
								bundle.putString("posCode", data.get("posCode"));
								bundle.putString("mapCode", data.get("mapCode"));
								( (FragmentHolder)f.getActivity() ).navigate(22,bundle);
							}
							else
								Toast.makeText(f.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(f.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception ex) {
					// Any exception on the map path, including a failed startActivity, ends in the
					// same toast and is logged.
					Toast.makeText(f.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
					logExceptionMessage(ex,new StringBuilder().append(""),"CombiCalendarDetailsFragment : catch : ");
				}
			}
			break;

			case ACTION_PHONE:
			{
				if (f.calendarItem.getLocWorkTel() != null) {
					// Builds a tel: URI from the raw number, e.g. "tel:" plus "0123".
					String dial = newBuilderOf("tel:").append(f.calendarItem.getLocWorkTel()).toString();
					Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(dial));
					// The dialer is started only when something resolves the intent; otherwise the
					// tap does nothing.
					if (f.canHandleIntent(i))
					{
						try
						{
							f.startActivity(i);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			break;

			case ACTION_SMS:
			{
				if (f.calendarItem.getLocWorkTel() != null) {
					// Opens the messaging app on an sms: URI and also passes the number as an
					// extra; a failed launch is caught and printed.
					Intent i = new Intent(Intent.ACTION_VIEW);
					String smsNumber = newBuilderOf("sms:").append(f.calendarItem.getLocWorkTel()).toString();
					i.setData(Uri.parse(smsNumber));
					i.putExtra(Intent.EXTRA_PHONE_NUMBER, f.calendarItem.getLocWorkTel());
					try
					{
						f.startActivity(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			}
			break;

			case ACTION_EMAIL:
			{
				if (f.calendarItem.getTeacherEmail() != null)
				{
					Intent i = new Intent(Intent.ACTION_SEND);
					// Sends with the lecturer's address as the only recipient.
					i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{f.calendarItem.getTeacherEmail()});
					try
					{
						f.startActivity(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			break;


			case ACTION_CALENDAR:
			{
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(f.calendarItem.getStart());
				// Changing the zone does not move the instant, so getTimeInMillis equals the
				// item's own Date time.
				calStart.setTimeZone( TimeZone.getDefault() );
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(f.calendarItem.getEnd());
				calEnd.setTimeZone( TimeZone.getDefault() );
				DateHelper.pushAppointmentsToCalender(f.getActivity(), f.calendarItem.getDesc1(), f.calendarItem.getTeacherName(), f.calendarItem.getLocAdd1(), calStart.getTimeInMillis(), calEnd.getTimeInMillis());
				// Insight event
				((cmApp) f.getActivity().getApplication()).
						addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "AddToCalendar");
			}
			break;
			case ACTION_MEET:
			{
				String url = f.calendarItem.getMeetingURL();
				// The meeting link opens only when the URL is non-empty.
				if(url != null && !url.isEmpty()){
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					try
					{
						f.startActivity(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}


	/**
	 * Does nothing when calendarItem is null. The header title and text are rebuilt on every call;
	 * the rows are appended only when hasItems is false.
	 */
	private void bindDetails(View view, Boolean hasItems)
	{
		if (calendarItem != null)
		{
			TextView tvTitle = view.findViewById(R.id.tvTitle);
			tvTitle.setText(calendarItem.getDesc1());

			String dates = "";

			if (calendarItem.getStart() != null) {
			// The device zone's offset at the event start, in milliseconds, is compared with the
			// offset stored on the item; when they differ, the times are shown twice, first in
			// device time and then in event time.
			long offset = TimeZone.getDefault().getOffset(calendarItem.getStart().getTime());
            long itemOffset = calendarItem.getStartOffset();
			if(offset != itemOffset) {
			    dates = newBuilderOf(dates)
                        .append(DataHelper.getDatabaseString(getString(R.string.lp_yourTimeZone)))
                        .append(":\n")
                        .toString();
            }

			dates = newBuilderOf(dates)
					.append(DataHelper.getDatabaseString(getString(R.string.lp_start)))
					.append(": ")
					.append(dateFormat.format(calendarItem.getStart()))
					.toString();

			if (calendarItem.getEnd() != null){

				dates = newBuilderTwoStrings(dates, "\n")
						.append(DataHelper.getDatabaseString(getString(R.string.lp_end)))
						.append(": ")
						.append(dateFormat.format(calendarItem.getEnd()))
						.toString();

			}

			if(offset != itemOffset) {
                dates = newBuilderTwoStrings(dates,"\n\n")
                    .append(DataHelper.getDatabaseString(getString(R.string.lp_eventTimezone)))
                    .append(" (")
                    .append(DataHelper.getDatabaseString(getString(R.string.lp_UTC)))
                    .append(itemOffset>=0 ? "+" : "")
                    .append(itemOffset/(60*60*1000))
                    .append(")")
                    .append(":")
                    .toString();

                dates = newBuilderTwoStrings(dates,"\n")
                    .append(DataHelper.getDatabaseString(getString(R.string.lp_start)))
                    .append(": ")
                    .append(dateFormat.format(new Date(calendarItem.getStart().getTime() - offset + itemOffset)))
                    .toString();

                if (calendarItem.getEnd() != null){
                    dates = newBuilderTwoStrings(dates, "\n")
                        .append(DataHelper.getDatabaseString(getString(R.string.lp_end)))
                        .append(": ")
                        .append(dateFormat.format(new Date(calendarItem.getEnd().getTime() - offset + itemOffset)))
                        .toString();
                }
            }

            String durationStrHr="";
            String durationStrMin ="";
            // duration
			if (calendarItem.getEnd() != null)
			{
				// Example: 1 h 30 min gives msDiff 5400000 and diffHours 1; the remainder of
				// 1800000 gives 30 minutes, shown as hours then minutes.
				long msDiff = calendarItem.getEnd().getTime() - calendarItem.getStart().getTime();
				long diffHours = TimeUnit.MILLISECONDS.toHours(msDiff);


				if (diffHours >= 1) {
				    if(diffHours ==1){
                        durationStrHr = DataHelper.getDatabaseString(getString(R.string.lp_hour));
                    }else{
                        durationStrHr = DataHelper.getDatabaseString(getString(R.string.lp_hours));
                    }
					// The compound assignment leaves msDiff holding only the part below a full
					// hour before it is converted to minutes.
					long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(msDiff %= 3600000);
					if (diffMinutes > 0) {
					    if(diffMinutes == 1){
                            durationStrMin = DataHelper.getDatabaseString(getString(R.string.lp_minute));
                        }else{
                            durationStrMin = DataHelper.getDatabaseString(getString(R.string.lp_minutes));
                        }

                        dates = newBuilderTwoStrings(dates, "\n\n")
                                .append(DataHelper.getDatabaseString(getString(R.string.lp_Duration)))
                                .append(": ")
                                .append(diffHours)
                                .append(" ")
                                .append(durationStrHr)
                                .append(" ")
                                .append(diffMinutes)
                                .append(" ")
                                .append(durationStrMin)
                                .toString();

					}else{

                        dates = newBuilderTwoStrings(dates, "\n\n")
                                .append(DataHelper.getDatabaseString(getString(R.string.lp_Duration)))
                                .append(": ")
                                .append(diffHours)
                                .append(" ")
                                .append(durationStrHr)
                                .toString();

					}
				}else{
				    // Spans under one hour, including zero, show minutes only; exactly 1 uses the
				    // singular label.
				    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(msDiff);
				    if(diffMinutes == 1){
                        durationStrMin = DataHelper.getDatabaseString(getString(R.string.lp_minute));
                    }else{
                        durationStrMin = DataHelper.getDatabaseString(getString(R.string.lp_minutes));
                    }
                    dates = newBuilderTwoStrings(dates, "\n\n")
                            .append(DataHelper.getDatabaseString(getString(R.string.lp_Duration)))
                            .append(": ")
                            .append(diffMinutes)
                            .append(" ")
                            .append(durationStrMin)
                            .toString();
				}

			}
			}



			String infoTxt = "";

			// The text is the dates, a blank line and the calendar's display name, then desc2 and
			// desc3, each on its own line when present.
			infoTxt = newBuilderTwoStrings(dates, "\n")
					.append(TTStateManager.INSTANCE.getCalendarDisplayName(calendarItem.getCalendarName()))
					.append("\n")
					.toString();

			if (calendarItem.getDesc2() != null)
				infoTxt = newBuilderTwoStrings(infoTxt, "\n").append(calendarItem.getDesc2()).toString();
			if (calendarItem.getDesc3() != null)
				infoTxt = newBuilderTwoStrings(infoTxt, "\n").append(calendarItem.getDesc3()).toString();

			try {

				//TextView
				descriptionView = view.findViewById(R.id.tvDescription);

				// cap the description at 2000 characters
				final int descriptionMaxlimit = 2000;

				// Example: 2500 characters become the first 2000 followed by " ...".
				final String shortDescription = (infoTxt.length() > descriptionMaxlimit) ? infoTxt.substring(0, descriptionMaxlimit) + " ..." : infoTxt;
				// The text is posted to the view's message queue, so it is applied after the
				// current pass rather than immediately.
				descriptionView.post(new DescriptionSetter(this, shortDescription));

				//Get the more handler
				showMoreView =  view.findViewById(R.id.tvShowMoreOrLess);
				showMoreView.setOnClickListener(new ShowMoreClickListener(this));
			}
			catch(Exception ex){
				logExceptionMessage(ex,newBuilderOf(""),"CombiCalendarDetailsFrament : setEventDescriptionText : ");
			}

			// the list items are only added when the list is still empty
            if ( hasItems ) {
                return;
            }

            String locationString = "";

            // Non-empty address parts are joined with ", ": "Room 1", null, "Main St" gives "Room
            // 1, Main St".
            String[] locs = {calendarItem.getLocAdd1(), calendarItem.getLocAdd2(), calendarItem.getLocAdd3(), calendarItem.getLocAdd4(), calendarItem.getLocAddPostCode() };
            for (String loc : locs) {
                if (loc != null && !loc.isEmpty()) {
                    locationString = concatThree(locationString, locationString.length() > 0 ? ", " : "", loc);
                }
            }

            if (!locationString.isEmpty()) {

                List<Action> list = new ArrayList<>();

                // The map button is offered only when a code or URL exists, matching the two
                // branches in handleAction; otherwise the location row has no action.
                if (calendarItem.getLocCode() != null && calendarItem.getLocCode().length() > 0
                        || calendarItem.getLocUrl() != null && calendarItem.getLocUrl().length() > 0) {
                    list.add(new Action(ACTION_MAP, DataHelper.getDatabaseString(getString(R.string.lp_showOnMap)), R.drawable.ic_combi_location));
                }


                items.add(new DetailItem(DataHelper.getDatabaseString(getString(R.string.lp_location)), locationString, list, 1));

            }

            // Next is meeting info

            if (calendarItem.isMeeting()) {
                List<Action> actions = new ArrayList<>();
                String meetingDescription = calendarItem.getMeetingDescription();
                String meetingDefaultDesc = DataHelper.getDatabaseString(getString(R.string.lp_joinOnlineMeeting));
                // Falls back to the default join text when the item has no meeting description.
                String meetingDesc = (meetingDescription == null || meetingDescription.isEmpty()) ? meetingDefaultDesc : meetingDescription;

                if (calendarItem.getMeetingURL() != null && !calendarItem.getMeetingURL().isEmpty())
                    actions.add(new Action(ACTION_MEET, meetingDesc, R.drawable.ic_group));
                // The meeting row is added even without a URL, in which case it has no action.
                items.add(new DetailItem(DataHelper.getDatabaseString(getString(R.string.lp_onlineMeeting)), meetingDesc, actions, 4));
            }

            if (calendarItem.getLocWorkTel() != null && !calendarItem.getLocWorkTel().equals("")) {
                String dial = newBuilderOf("tel:").append(calendarItem.getLocWorkTel()).toString();
                // This intent is built only to test whether a dialer exists. SMS is always offered
                // and dial only when a dialer exists, so two actions usually leave the row itself
                // untappable.
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(dial));

                List<Action> list = new ArrayList<>();
                list.add(new Action(ACTION_SMS, DataHelper.getDatabaseString("Send SMS"), R.drawable.ic_combi_message));

                if (canHandleIntent(i)) {
                    list.add(new Action(ACTION_PHONE, DataHelper.getDatabaseString("Dial"), R.drawable.ic_combi_phone));
                }

                items.add(new DetailItem(DataHelper.getDatabaseString("Phone"), calendarItem.getLocWorkTel(), list, 2));
            }

			// The lecturer text is the name and the email, joined by a newline when both exist.
			String teacher = "";
			if (calendarItem.getTeacherName() != null)
				teacher = newBuilderOf(teacher).append(calendarItem.getTeacherName()).toString();
			if (calendarItem.getTeacherEmail() != null) {
				if (teacher.length() > 0)
					teacher = concatTwoStrings(teacher, "\n");
				teacher = newBuilderOf(teacher).append(calendarItem.getTeacherEmail()).toString();
			}

			if (!teacher.equals("")) {

				List<Action> list = new ArrayList<>();

				// The email button needs a non-empty address, although a null-free empty one still
				// appears in the text.
				if (calendarItem.getTeacherEmail() != null && !calendarItem.getTeacherEmail().isEmpty())
					list.add(new Action(ACTION_EMAIL, DataHelper.getDatabaseString(getString(R.string.lp_sendEmail)), R.drawable.ic_combi_email));

				items.add(new DetailItem(DataHelper.getDatabaseString(getString(R.string.lp_lecturer)), teacher, list, 3));
			}

			// Add to calendar

			if (((cmApp) getActivity().getApplication()).defaults.getProperty("showAddToCalendar").equals("Y"))
            {
                items.add(new ActionItem(ACTION_CALENDAR, DataHelper.getDatabaseString(getString(R.string.lp_addToCalendar1))));
			}

		}
	}
	// endregion

	// region constants

	private static final int ACTION_MAP      = 1;
	/**
	 * The action constants must stay distinct from each other and from ACTION_MAP, because
	 * handleAction switches on them; being compile-time constants also lets them serve as case
	 * labels.
	 */
	private static final int ACTION_PHONE    = 2;
	private static final int ACTION_SMS      = 3;
	private static final int ACTION_EMAIL    = 4;
	private static final int ACTION_CALENDAR = 5;
	private static final int ACTION_MEET     = 6;
	// endregion
}
