package com.garvario.hakim2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio82898 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so the flag lives as long as the process, not the activity. Every instance shares
     * it, and it keeps its value across activity recreation such as rotation. It returns to true
     * only when the process starts again.
     */
    private static boolean firstLaunch = true;

    private static final String LISTSTATE = "listState";

    /**
     * Created once at class load and shared by every instance of this activity.
     */
    private static HomeAsUpHelper sUtil = new HomeAsUpHelper();

    private PlaylistManagerReceiverHolder unusedHolderPlaceholder;

    /**
     * This screen has no playlist of its own, so these stay unset and its cache sync task finds
     * nothing to do.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;

    /**
     * True only when the cache service is bound, the uri is non-empty and the cache file exists.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The screen shows no controls, so no view sends it clicks.
     */
    @Override
    public void onClick(View view) {
    }
}
