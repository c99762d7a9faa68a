/*
 * Lists the user's saved deals and lets each be deleted, given or stripped of a reminder, or
 * opened in WebActivity. Tapping a row opens a bottom sheet whose three actions act on the row's
 * current adapter position. Setting a reminder runs a date dialog and then a time dialog into the
 * shared pickedDate field; checkProperly rejects past times, and an accepted time is written to
 * the deal and the database by update before NotifyService schedules the alarm from it. The
 * context must be a SaveActivity and an AppCompatActivity whose layout contains savedRecycle,
 * because the snackbars and sadFace cast it.
 */
package com.drabelix.aussiebargain.aussiebargain.recycler;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.R;
import com.drabelix.aussiebargain.aussiebargain.SaveActivity;
import com.drabelix.aussiebargain.aussiebargain.WebActivity;
import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.notificationService.NotifyService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DBService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class savedAdapter extends RecyclerView.Adapter<savedAdapter.ViewHolder> {

    /**
     * Shared with the caller; add, remove and update change it in place and notify the
     * RecyclerView.
     */
    private ArrayList<DealSaved> values;
    private Context context;
    /**
     * One field shared by every pick; each call to showDateTimePicker resets it.
     */
    private Calendar pickedDate;
    private Calendar todayAndNow;

    /**
     * Asks the hosting SaveActivity to rebuild its fragment after a deletion; a context of any
     * other class throws ClassCastException.
     */
    private void sadFace() {
        SaveActivity saveActivity = (SaveActivity) context;
        saveActivity.initializeFragment();
    }

    public void add(int position, DealSaved item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    private void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Mutates the stored DealSaved, persists its reminder fields through DBService, then
     * notifyItemChanged rebinds the row so the switch and date line show the change. Disabling
     * passes the current time, which is stored but not shown because the date only appears while
     * the reminder is on.
     */
    private void update(int position, boolean isReminder, Date reminderTime) {
        DBService dbService = DBService.getDbService();
        DealSaved save = values.get(position);
        save.setSaveReminder(isReminder);
        save.setSaveTime(reminderTime);
        dbService.updateReminderTime(context, save);
        values.set(position, save);
        notifyItemChanged(position);
    }

    public savedAdapter(ArrayList<DealSaved> values, Context context) {
        this.values = values;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.deal_saved_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final DealSaved saver = values.get(position);
        holder.savCat.setText(saver.getSaveCategory());
        holder.savTime.setText(saver.getSaveDealTime());
        holder.savOZUrl.setText(saver.getSaveOZUrl());
        holder.savTitle.setText(saver.getSaveTitle());
        holder.savRemind.setChecked(saver.isSaveReminder());
        holder.savRemind.setClickable(false); // disable the ability to switch only programmatically

        if (saver.isSaveReminder()) {
            holder.savReminderDate.setVisibility(View.VISIBLE);
            holder.savReminderDate.setText(formatDate(saver.getSaveTime()));
            //if is before now() then change textview color to red
            if (saver.getSaveTime().before(new Date())) {
                holder.savReminderDate.setTextColor(Color.parseColor("#e74c3c"));
            } else {
                // Holders are recycled, so the layout's own colour must be restored; otherwise a
                // holder last used for a past reminder would keep the warning colour.
                holder.savReminderDate.setTextColor(holder.reminderColor);
            }
        } else {
            // Without a reminder the date line is removed from the layout entirely.
            holder.savReminderDate.setVisibility(View.GONE);
        }

        Picasso.get().load(saver.getSaveIcon()).into(holder.savImage);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * @param position used for setting the alarm at an exact point
     */
    public void showDateTimePicker(final int position) {

        // get the current date for PreSetting
        final Calendar currentDate = Calendar.getInstance();
        // Reset for this pick; the date dialog's month is zero-based like Calendar's, so it is
        // stored unchanged.
        pickedDate = Calendar.getInstance();

        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                pickedDate.set(year, month, day);
                // The time dialog opens only after a date is chosen and defaults to the current
                // hour and minute in 12-hour mode, the false argument.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        pickedDate.set(Calendar.HOUR_OF_DAY, hour);
                        pickedDate.set(Calendar.MINUTE, minute);

                        checkProperly(position, pickedDate);
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * @param dateToSchedule is a Calendar object
     *                       The user cannot schedule the alarm to fire off before the current time
     */
    private void checkProperly(int position, Calendar dateToSchedule) {
        // Example: at 09:15 today, choosing 09:10 today is before now and only shows the snackbar;
        // choosing 09:20 passes and schedules the alarm.
        todayAndNow = Calendar.getInstance();
        if (dateToSchedule.before(todayAndNow)) {
            // LENGTH_INDEFINITE keeps the message until the user acts on it; nothing is saved or
            // scheduled on this path.
            Snackbar snackbar = Snackbar.make(((AppCompatActivity) context).findViewById(R.id.savedRecycle), "Reminder cannot be before now", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Retry", new snackListener());
            snackbar.show();
        } else {
            // drop the seconds
            dateToSchedule.set(Calendar.SECOND, 0);
            pickedDate = dateToSchedule;

            // prepare alarm
            update(position, true, pickedDate.getTime());
            // update runs first, so the DealSaved read here already carries the new time that
            // scheduleLocal uses for the alarm.
            NotifyService.getNotifyService().scheduleLocal(context, values.get(position));
            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.savedRecycle), "Reminder Successfully Added", Snackbar.LENGTH_SHORT).show();
        }
    }

    public static void finished() {

    }

    public class snackListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
        }
    }

    // date format
    private String formatDate(Date date) {
        // Two-digit day, month and year, then 24-hour time, in the device's default locale.
        return new SimpleDateFormat("dd/MM/yy - HH:mm", Locale.getDefault()).format(date);
    }

    // a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        ImageView savImage;
        TextView savTime;
        TextView savTitle;
        TextView savCat;
        TextView savOZUrl;
        Switch savRemind;
        View dealStatusIndicator;
        TextView savReminderDate;
        /**
         * The layout's original text colours, captured once so onBindViewHolder can undo the
         * past-reminder colour.
         */
        ColorStateList reminderColor;

        private ViewHolder(View v) {
            super(v);
            layout = v;

            // link layout items
            savImage = v.findViewById(R.id.savImage);
            savTime = v.findViewById(R.id.savTime);
            savTitle = v.findViewById(R.id.savTitle);
            savCat = v.findViewById(R.id.savCat);
            savOZUrl = v.findViewById(R.id.savOZURL);
            savRemind = v.findViewById(R.id.savSwitch);
            dealStatusIndicator = v.findViewById(R.id.rowStatusIndicator);
            savReminderDate = v.findViewById(R.id.savReminderDate);
            reminderColor = savReminderDate.getTextColors();

            // set an onClickListener item
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // create a bottom sheet and a view
                    final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);
                    View sheetView = LayoutInflater.from(mBottomSheetDialog.getContext()).inflate(R.layout.bottom_action_sheet, null);

                    // set the bottom sheet and show it
                    mBottomSheetDialog.setContentView(sheetView);
                    mBottomSheetDialog.show();

                    // link the sheet layout to java
                    LinearLayout deleteDeal = sheetView.findViewById(R.id.actionSheet_delete);
                    LinearLayout setReminder = sheetView.findViewById(R.id.actionSheet_Edit);
                    LinearLayout viewDeal = sheetView.findViewById(R.id.actionSheet_view);

                    // add delete functionality
                    deleteDeal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DBService dbService = DBService.getDbService();
                            // The UUID is read before remove, because remove drops the item from
                            // values and the position then points elsewhere.
                            dbService.deleteOneDeal(context, values.get(getAdapterPosition()).getSaveUUID());

                            remove(getAdapterPosition());
                            mBottomSheetDialog.dismiss();

                            // Runs after the removal, so the activity is told only once the list
                            // has shrunk.
                            sadFace();
                            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.savedRecycle), "Deal Deleted", Snackbar.LENGTH_SHORT).show();
                        }
                    });

                    // toggle the reminder: disable it, or pick a date and time for a new one
                    setReminder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mBottomSheetDialog.dismiss();

                            // An existing reminder is switched off and its alarm cancelled;
                            // otherwise the picker starts a new one.
                            if (values.get(getAdapterPosition()).isSaveReminder()) {
                                update(getAdapterPosition(), false, new Date());
                                Snackbar.make(((AppCompatActivity) context).findViewById(R.id.savedRecycle), "Reminder Disabled", Snackbar.LENGTH_SHORT).show();
                                // cancelLocal derives its request code from the URL, which update
                                // leaves unchanged, so it matches the alarm set by scheduleLocal.
                                NotifyService.getNotifyService().cancelLocal(itemView.getContext(), values.get(getAdapterPosition()));
                            } else {
                                showDateTimePicker(getAdapterPosition());
                            }

                        }
                    });

                    // add ability to directly view the deal in webActivity mode
                    viewDeal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mBottomSheetDialog.dismiss();

                            // pass the saved deal's details to a bundle intent
                            Intent intent = new Intent(context, WebActivity.class);
                            // Unlike the deal list, which sends a position, saved deals pass their
                            // own URL, title, icon, time and category in SAVE mode.
                            intent.putExtra("EnumWeb", ABUtils.EnumWeb.SAVE.label);
                            intent.putExtra("theURL", values.get(getAdapterPosition()).getSaveOZUrl());
                            intent.putExtra("theTitle", values.get(getAdapterPosition()).getSaveTitle());
                            intent.putExtra("theIcon", values.get(getAdapterPosition()).getSaveIcon());
                            intent.putExtra("dealTime", values.get(getAdapterPosition()).getSaveDealTime());
                            intent.putExtra("theCategory", values.get(getAdapterPosition()).getSaveCategory());

                            context.startActivity(intent);
                        }
                    });
                }
            });
        }
    }

}
