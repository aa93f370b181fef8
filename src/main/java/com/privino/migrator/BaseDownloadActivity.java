package com.privino.migrator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privino.cloud.CloudProvider.CloudActionListener;

/**
 * Host of the cloud screens: a title over a fragment container, filled by its presenter.
 */
public abstract class BaseDownloadActivity extends AppCompatActivity {
  TextView titleLabel;
  DialogController presenter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.download_activity);
    titleLabel = (TextView) findViewById(R.id.titleLabel);
  }

  /** ProUpgradeManager tells the host when the Pro purchase it opened has ended. */
  abstract void onProUpgradeChanged(boolean isPro);

  /** A cloud's login screen reports here: processType 0 is the restore, 1 the backup. */
  public static void applyToController(int processType, boolean ok) {
    CloudActionListener controller = processType == 0 ? MigrateBaseActivity.getInstance() : BackupFragment.getInstance();
    controller.onLoadFinished(ok);
  }

  public static class ProgressFragment extends Fragment {
    public TextView messageView;
    public int messageResId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_progress, container, false);
      messageView = (TextView) view.findViewById(R.id.text);
      if (messageResId != 0)
        messageView.setText(messageResId);
      return view;
    }

    /** Callable from any thread: the text is set on the view's thread. */
    public void setMessage(final String message) {
      final TextView view = messageView;
      if (view != null)
        view.post(new Runnable() {
          public void run() {
            view.setText(message);
          }
        });
    }
  }

  public static class FinishFragment extends Fragment implements View.OnClickListener {
    public static FinishFragment newInstance(boolean download) {
      FinishFragment f = new FinishFragment();
      Bundle b = new Bundle();
      b.putBoolean("download", download);
      f.setArguments(b);
      return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(getArguments().getBoolean("download") ? R.layout.downloadfinished : R.layout.uploadfinished, container, false);
      view.findViewById(R.id.tlStartAgain).setOnClickListener(this);
      view.findViewById(R.id.textRate).setVisibility(View.GONE);
      view.findViewById(R.id.tlRate).setVisibility(View.GONE);
      return view;
    }

    @Override
    public void onClick(View v) {
      getActivity().finish();
    }
  }
}
