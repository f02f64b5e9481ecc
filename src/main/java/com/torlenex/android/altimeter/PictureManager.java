/*
 * Lists the PNG and JPG files in Pictures/DS_Altimeter on external storage. Each row shows a
 * thumbnail, name, modification date and size in MB. onCreate builds one PictureItem per file,
 * binds the list to PictureAdapter and starts ThumbnailLoadTask. That task decodes each file off
 * the UI thread, fills in the item's thumbnail and messages AdapterRefreshHandler, which redraws
 * the list on the UI thread. A tap opens PictureSharingActivity for the file. A long press opens a
 * popup to delete, rename or share it. onDestroy cancels the thumbnail task.
 */
package com.torlenex.android.altimeter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PictureManager extends AppCompatActivity {

    /**
     * The adapter holds this same list object, so the delete action's removals show after
     * notifyDataSetChanged; the thumbnail task holds a copy with the same items.
     */
    private ArrayList<PictureItem> pictureList;
    /**
     * Stays null when no files were found, which is why onDestroy checks it.
     */
    private ThumbnailLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_manager_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.photo_manager);

        ListView listView = findViewById(R.id.list_view);
        listView.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));

        // Files are only read when external storage is mounted; otherwise the failure text is
        // replaced with an explanation.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCard = Environment.getExternalStorageDirectory();
            File picturesDir = new File (sdCard, "Pictures/DS_Altimeter/");
            // The directory is created on first use; a fresh directory lists as empty and leaves
            // fail_msg visible.
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            File[] files = picturesDir.listFiles();
            // With no files, no adapter or listeners are set up and the screen shows only
            // fail_msg.
            if (files != null && files.length > 0) {
                findViewById(R.id.fail_msg).setVisibility(View.GONE);
                pictureList = new ArrayList<>();
                for (File file : files) {
                    if ( ! file.isFile()) continue;

                    // The case-insensitive suffix test has no dot, so "trip.PNG" and even
                    // "photopng" pass while ".jpeg" does not.
                    boolean suitableFile = file.getName().toLowerCase().endsWith("png") ||
                            file.getName().toLowerCase().endsWith("jpg");

                    if ( suitableFile ) {
                        // The thumbnail stays null until ThumbnailLoadTask fills it in.
                        PictureItem item = new PictureItem(file.getName(), file, null);
                        pictureList.add(item);
                    }
                }

                PictureAdapter adapter = new PictureAdapter(this, pictureList);
                listView.setAdapter(adapter);

                // The handler is built here on the UI thread, so its messages, sent from the
                // worker thread, run notifyDataSetChanged on the UI thread.
                AdapterRefreshHandler refreshHandler = new AdapterRefreshHandler(adapter);
                loadTask = new ThumbnailLoadTask(this, picturesDir, pictureList, refreshHandler);
                loadTask.execute();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                        PictureItem item = (PictureItem) adapterView.getAdapter().getItem(i);
                        String filePath = item.file.getAbsolutePath();
                        Intent intent = new Intent(PictureManager.this, PictureSharingActivity.class);
                        intent.putExtra("pathToPictureFile", filePath);

                        // The same two extras are sent by the share action in the popup below.
                        intent.putExtra("picture_complete", true);
                        startActivity(intent);
                    }
                });

                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int i, long l) {
                        // Declared final so the menu and dialog listeners below can use the same
                        // item.
                        final PictureItem pictureItem = (PictureItem) adapterView.getAdapter().getItem(i);
                        final String filePath = pictureItem.file.getAbsolutePath();
                        PopupMenu popup = new PopupMenu(PictureManager.this, v);
                        popup.inflate(R.menu.picture_manager_popup_menu);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.delete:
                                        // If deletion fails the menu just closes: no toast, and
                                        // the list keeps the entry.
                                        if (!pictureItem.file.delete()) {
                                            return true;
                                        }
                                        Toast.makeText(PictureManager.this, getString(R.string.file_deleted) , Toast.LENGTH_LONG).show();
                                        // Removing from the shared list changes the rows; the
                                        // thumbnail task's copy is unaffected.
                                        pictureList.remove(pictureItem);
                                        ((PictureAdapter) listView.getAdapter()).notifyDataSetChanged();
                                        return true;

                                    case R.id.rename:
                                        final Dialog dialog = new Dialog(PictureManager.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.edit_trail);
                                        final EditText text = dialog.findViewById(R.id.edit_trail_textbox);
                                        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                // Shows the soft keyboard when the box gains focus
                                                // and hides it when focus leaves.
                                                if (hasFocus) {
                                                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                                } else {
                                                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);
                                                }
                                            }
                                        });
                                        Button button = dialog.findViewById(R.id.save_edited_trail);
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String enteredText = text.getText().toString();
                                                // Each of \ / : * ? " < > | becomes an underscore;
                                                // for example "a/b?c" becomes "a_b_c".
                                                enteredText = enteredText.replaceAll("[\\\\/:*?\"<>|]", "_"); // remove invalid filename chars
                                                // An empty name leaves the dialog open and changes
                                                // nothing.
                                                if (enteredText == null || enteredText.length() == 0) {
                                                    return;
                                                }
                                                File parentDir = pictureItem.file.getParentFile();
                                                // The old extension is kept: a name ending "jpg" in
                                                // any case gives ".jpg", anything else ".png".
                                                String extension = pictureItem.file.getName().toLowerCase().endsWith("jpg") ? ".jpg" : ".png";
                                                File newFile = new File(parentDir, enteredText + extension);
                                                // An existing target is never overwritten; if the
                                                // rename fails the dialog also stays open.
                                                if (newFile.exists() || !pictureItem.file.renameTo(newFile)) {
                                                    return;
                                                }
                                                // The item is updated in place, so the row shows the
                                                // new file name, extension included.
                                                pictureItem.file = newFile;
                                                pictureItem.name = newFile.getName();
                                                ((PictureAdapter) listView.getAdapter()).notifyDataSetChanged();
                                                dialog.dismiss();
                                            }
                                        });
                                        // Finally, show the dialog
                                        dialog.show();
                                        text.setHint(R.string.enter_name);

                                        // After 300 ms, and only if the dialog is still open, the
                                        // box gets focus, which in turn raises the keyboard; any
                                        // exception there is ignored.
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (dialog.isShowing()) {
                                                        text.requestFocus();
                                                        text.setSelected(true);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }, 300);
                                        // Falls through to the shared return true below, as does
                                        // share.
                                        break;

                                    // Sharing opens the same screen with the same extras as a tap
                                    // on the row.
                                    case R.id.share:
                                        Intent intent = new Intent(PictureManager.this, PictureSharingActivity.class);
                                        intent.putExtra("pathToPictureFile", filePath);
                                        intent.putExtra("picture_complete", true);
                                        startActivity(intent);
                                }
                                return true;
                            }
                        });

                        try {
                            // Reads PopupMenu's private "mPopup" field by reflection and calls
                            // setForceShowIcon(true) on it so menu icons appear. On any failure
                            // the trace is printed and the popup still shows, only without forced
                            // icons.
                            Field field = Class.forName(popup.getClass().getName()).getDeclaredField("mPopup");
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                            Method m = cls.getMethod("setForceShowIcon", boolean.class);
                            m.invoke(menuPopupHelper, true);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        popup.show();
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                        return true;
                    }
                });
            }
        } else {
            TextView tv = findViewById(R.id.fail_msg);
            tv.setText(R.string.unable_to_load_files);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask != null) {
            // cancel(true) may interrupt the worker; the loop also checks isCancelled before each
            // file and returns early.
            loadTask.cancel(true);
        }
    }


    /**
     * This task loads picture thumbnail images off the UI thread
     */
    private static class ThumbnailLoadTask extends AsyncTask<Void, Integer, Bitmap> {
        private PictureManager manager;
        private ArrayList<PictureItem> pictures;
        private AdapterRefreshHandler refreshHandler;

        private ThumbnailLoadTask(PictureManager manager, File picturesDir,
                             ArrayList<PictureItem> pictures, AdapterRefreshHandler refreshHandler) {
            this.manager = manager;
            // Own copy of the list, so deletions on the UI thread do not disturb the loading
            this.pictures = new ArrayList<>(pictures);
            this.refreshHandler = refreshHandler;
        }

        @Override
        protected Bitmap doInBackground(Void...voids) {
            Bitmap[] thumbnails = new Bitmap[pictures.size()];
            // Thumbnails are 70 dp squares, converted to pixels for this device.
            int size = AltimeterUtils.dpToPx(70, manager);
            if (pictures != null && pictures.size() > 0) {
                int index = 0;
                for (PictureItem picture : pictures) {
                    if (isCancelled()) return null;
                    // The full-size file is decoded first and then cropped to a centred square of
                    // side size.
                    Bitmap bm = BitmapFactory.decodeFile(picture.file.getAbsolutePath());
                    thumbnails[index] = manager.makeThumbnail(bm, size);
                    // index follows the for-each order, so it points at the same item as picture.
                    pictures.get(index).thumbnail = thumbnails[index];
                    // One empty message per picture triggers a redraw, so rows fill in one by one.
                    refreshHandler.obtainMessage().sendToTarget();
                    index++;
                }
            }
            // The result is not used, since nothing overrides onPostExecute.
            return null;
        }
    }

    /**
     * This handles messages to refresh the ListView containing pictures with new thumbnail data
     */
    private static class AdapterRefreshHandler extends Handler {
        private PictureAdapter adapter;

        private AdapterRefreshHandler(PictureAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            if (adapter != null) {
                try {
                        // Any exception from the redraw is swallowed.
                        adapter.notifyDataSetChanged();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Mutable row model: rename replaces file and name, and the loader sets thumbnail.
     */
    public static class PictureItem {

        public Bitmap thumbnail;
        public File file;
        public String name;

        public PictureItem(String name, File file, Bitmap thumbnail) {
            this.file = file;
            this.name = name;
            this.thumbnail = thumbnail;
        }

    }

    public static class RowViewHolder {
        public ImageView imageView;
        public TextView dateView;
        public TextView nameView;
        public TextView sizeView;


        public RowViewHolder(TextView name, ImageView image, TextView date, TextView size, int i) {
            this.nameView = name;
            this.imageView = image;
            this.dateView = date;
            this.sizeView = size;
        }
    }

    private static class PictureAdapter extends ArrayAdapter<PictureItem> {
        private ArrayList<PictureItem> pictures;
        private LayoutInflater inflater;
        private DateFormat dateFormat;

        public PictureAdapter(PictureManager listActivity, ArrayList<PictureItem> pictures) {
            super(listActivity, R.layout.picture_manager_row_layout, pictures);
            this.pictures = pictures;
            inflater = listActivity.getLayoutInflater();
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder rowView;
            // Recycled rows reuse the holder stored in their tag, so the views are looked up only
            // once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.picture_manager_row_layout, null);
                TextView nameView = convertView.findViewById(R.id.file_name);
                ImageView imageView = convertView.findViewById(R.id.file_image);
                TextView dateView = convertView.findViewById(R.id.date);
                TextView sizeView = convertView.findViewById(R.id.size);

                rowView = new RowViewHolder(nameView, imageView, dateView, sizeView, position);
                convertView.setTag(rowView);
            } else {
                rowView = (RowViewHolder) convertView.getTag();
            }
            // Date and size are read from disk on every bind, so they reflect a renamed or changed
            // file.
            PictureItem pictureItem = pictures.get(position);
            File file = pictureItem.file;
            long dateLong = file.lastModified();
            Date date = new Date(dateLong);
            String dateString = dateFormat.format(date);
            double sizeMB = file.length();
            // Bytes go to MB rounded to two decimals: 1,500,000 bytes is 1.4305 MB, times 100 is
            // 143.05, which rounds to 143, giving 1.43.
            sizeMB = Math.round(sizeMB / 1048576. * 100.) / 100.; // size in MB, 2 decimal points
            String sizeMBString = String.valueOf(sizeMB) + " MB";
            // A null thumbnail clears the image until the loader supplies one.
            rowView.imageView.setImageBitmap(pictureItem.thumbnail);
            rowView.nameView.setText(pictureItem.name);
            rowView.dateView.setText(dateString);
            rowView.sizeView.setText(sizeMBString);
            return convertView;
        }
    }

    /**
     * Crops the centre of the bitmap to a size-by-size square.
     */
    public Bitmap makeThumbnail(Bitmap bitmap, int size) {
        return ThumbnailUtils.extractThumbnail(bitmap, size, size);
    }

}
