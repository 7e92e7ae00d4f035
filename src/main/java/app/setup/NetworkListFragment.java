package app.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * This step fragment shows the scanned networks.<br>
 * It also can receive calls to update the list from new scan results.<br>
 * </p>
 */
public class NetworkListFragment extends StepFragment {

  /**
   * The interfaces the host has to implement to be notified whenever the user selects a network
   * or a refresh is needed.
   */
  public interface ListListener {
    public void onRefresh();

    public void onNetworkSelected(NetworkItem item);
  }


  private NetworkAdapter adapter;

  private ListListener   listener;

  /**
   * A shut-down executor rejects new tasks, so onAttach creates a new one after each onDetach.
   */
  private ScheduledExecutorService refreshExecutor;


  /**
   * Create a new instance of this fragment, providing parameters to initialize itself.<br>
   *
   * @return A new instance of fragment {@link NetworkListFragment}.
   */
  public static NetworkListFragment newInstance() {
    NetworkListFragment fragment = new NetworkListFragment();

    Bundle arguments = new Bundle();
    fragment.setArguments(arguments);

    return fragment;
  }


  /**
   * List is always valid.
   */
  @Override
  public boolean isValid() {
    return true;
  }


  @Override
  public void detachListeners() {}


  @Override
  public void attachListeners() {}


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // host has implemented the listener interface ?
    if (context instanceof ListListener) {
      listener = (ListListener) context;
    } else {
      // Throwing here means no refresh task is scheduled for a host without ListListener.
      throw new RuntimeException(context.toString() + " must implement InteractionListener");
    }

    // init scheduler
    if ((refreshExecutor == null) || refreshExecutor.isShutdown()) {
      refreshExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    // set up rescanner
    refreshExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        // This runs on the executor thread, not the main thread. The check skips a tick that races
        // with onDetach clearing listener.
        if (listener != null) {
          listener.onRefresh();
        }
      }
      // scan first after 2 seconds, then every 15 seconds
    }, 2, 15, TimeUnit.SECONDS);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View root = inflater.inflate(2131492980, container, false);

    // recycler adapter
    RecyclerView recyclerView = (RecyclerView) root.findViewById(2131298092);
    // The adapter starts with only the manual entry that resetItems adds.
    adapter = new NetworkAdapter();
    recyclerView.setAdapter(adapter);

    return root;
  }


  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;

    // stop rescanner
    refreshExecutor.shutdown();
  }


  /**
   * Method to set the wifis from scan results.
   */
  public void updateNetworks(List<NetworkItem> networks) {

    // keep the selection of listed networks that are scanned again
    boolean foundManuallyAdded = false;
    // The loop runs over the old list, before resetItems replaces it.
    for (NetworkItem manual : adapter.items) {
      // indexOf relies on NetworkItem.equals, which matches by name and type only, so a rescanned
      // network is found whatever its selection.
      int index = networks.indexOf(manual);
      boolean selected = manual.selected;
      if (selected) {
        if (index >= 0) {
          // Set when a selected entry reappears among the scanned networks.
          foundManuallyAdded = true;
          networks.get(index).selected = true;
        } else {
          adapter.items.get(adapter.items.size() - 1).selected = true;
        }
      }
    }

    // deselect the manual entry when a scanned network stays selected
    adapter.resetItems();
    // resetItems leaves the manual entry selected. It is cleared only when a scanned network took
    // over the selection.
    if (foundManuallyAdded) {
      adapter.items.get(adapter.items.size() - 1).selected = false;
    }

    // insert new networks at the front
    adapter.items.addAll(0, networks);

    // The list is changed on the calling thread; only the notification is posted to the main
    // looper.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        adapter.notifyDataSetChanged();
      }
    });
  }


  /**
   * Equality ignores selected. Comparing against an item whose name is null throws.
   */
  public static class NetworkItem {
    public String  name;
    public int     type;
    public boolean selected;


    public NetworkItem(String name, int type) {
      this.name = name;
      this.type = type;
    }


    public NetworkItem(String name, int type, boolean selected) {
      this.name = name;
      this.type = type;
      this.selected = selected;
    }


    @Override
    public boolean equals(Object o) {
      if (o instanceof NetworkItem) {
        return (((NetworkItem) o).name.equals(name) && (((NetworkItem) o).type == type));
      } else {
        return false;
      }
    }
  }


  private class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.ViewHolder> {

    public List<NetworkItem> items;


    {
      items = new ArrayList<>();

      resetItems();
    }


    public NetworkAdapter() {}


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // create a new view
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View v = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

      ViewHolder viewHolder = new ViewHolder(v);

      return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      bindItem(holder, position);
    }


    public void resetItems() {
      items.clear();
      // Type -1 and selected by default. Because new networks are inserted at index 0, this entry
      // always stays last. For example, 3 scanned networks give 4 items with this entry at index
      // 3.
      items.add(new NetworkItem(getString(2131822247), -1, true));
    }


    public void bindItem(final ViewHolder holder, final int position) {

      holder.item = items.get(position);
      holder.label.setText(holder.item.name);
      holder.label.setChecked(holder.item.selected);

      // Alpha is set on both branches because holders are reused, so a dimmed holder must be reset
      // for other items.
      if (holder.item.type == 9) {
        holder.label.setAlpha(.3f);
      } else {
        holder.label.setAlpha(1f);
      }

      // The handler reads holder.item, so it acts on whatever item the holder is bound to at click
      // time.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clicking a type 9 item changes no selection and does not notify the listener.
          if (holder.item.type == 9) {
            // hidden items are selectable but show their invalidity upon selection
            new androidx.appcompat.app.AlertDialog.Builder(getContext(), 2131886093)
                .setTitle(2131822191)
                .setMessage(2131822190)
                .setPositiveButton(android.R.string.ok, null)
                .show();
          } else {
            // click on item
            int i = -1;
            // Single choice: every other selected item is cleared before the clicked one is
            // selected. i tracks the index that the for-each loop does not give.
            for (NetworkItem item : items) {
              i ++;
              if (item.selected && (i != position)) {
                item.selected = false;
                notifyItemChanged(i);
              }
            }
            holder.item.selected = true;
            notifyItemChanged(position);
            listener.onNetworkSelected(holder.item);
          }
        }
      });
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
      public CheckedTextView label;
      public NetworkItem item;


      public ViewHolder(View v) {
        super(v);
        // android.R.id.text1 is the CheckedTextView inside simple_list_item_single_choice.
        label = (CheckedTextView) v.findViewById(android.R.id.text1);
      }
    }


    @Override
    public int getItemCount() {
      return items.size();
    }
  }

}
