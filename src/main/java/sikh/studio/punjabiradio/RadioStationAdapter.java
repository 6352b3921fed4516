/*
 * Shows Channel entries in a RecyclerView list, one inflated row per entry, and narrows them by a
 * search query. stations holds the full list and filteredStations the rows shown. Both start as
 * the same list, and getFilter swaps filteredStations for a new list or back to stations. Row
 * taps, star taps and location taps go to three listeners given at construction. Each row's
 * favourite state comes from the shared GlobalApp.favouriteChannels list, which star taps also
 * edit.
 */
package sikh.studio.punjabiradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of radio stations, filterable by name or description.
 */
public class RadioStationAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;
    private ArrayList<Channel> stations;
    /**
     * getItemCount and bindStation read this list, so positions index into it, not into stations.
     */
    private List<Channel> filteredStations;
    private final ItemClickListener itemListener;
    private final FavoriteClickListener favoriteListener;
    private final LocationClickListener locationListener;


    /**
     * stationList is kept, not copied, so later changes to it show in the rows after a notify, as
     * long as no filter has replaced filteredStations.
     */
    public RadioStationAdapter(Context context, ArrayList<Channel> stationList, ItemClickListener itemListener, FavoriteClickListener favoriteListener, LocationClickListener locationListener) {
        this.locationListener = locationListener;
        this.itemListener = itemListener;
        this.favoriteListener = favoriteListener;
        this.context = context;
        this.stations = stationList;
        this.filteredStations = stationList;
    }

    public interface ItemClickListener {

        void onItemClick(Channel item);
    }

    public interface FavoriteClickListener {

        void onFavoriteClick(Channel item);
    }

    public interface LocationClickListener {

        void onLocationClick(Channel item);
    }


    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false lets the RecyclerView add the row itself while the parent's layout
        // params are still applied.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.single_radio_station_layout, parent, false);
        return new StationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The cast holds because onCreateViewHolder makes only StationViewHolder instances.
        bindStation((StationViewHolder) holder, pos);
    }

    @Override
    public int getItemCount() {
        return filteredStations.size();
    }

    /*
        Data is bound to the views
    */
    public void bindStation(StationViewHolder holder, final int pos) {

        // The logo path is appended to the server base. If loading fails, the launcher icon is shown
        // instead.
        Picasso.with(context).load(GlobalApp.channelServerUrl + filteredStations.get(pos).logo).error(R.mipmap.ic_launcher).into(holder.icon);
        holder.nameView.setText(filteredStations.get(pos).name);
        // Shows the address, two spaces, then the type in brackets, as "X  (Live)" for address X
        // and type Live.
        holder.descriptionView.setText(filteredStations.get(pos).address+"  ("+filteredStations.get(pos).type+")");
        holder.channelNoView.setText("Channel No. "+filteredStations.get(pos).channelNo);
        holder.categoryView.setText(filteredStations.get(pos).category);
        // Holders are reused for other positions, so each bind replaces the click listeners with
        // ones that capture this position's station.
        holder.bindItemListener(filteredStations.get(pos), this.itemListener);
        holder.bindFavoriteListener(filteredStations.get(pos), this.favoriteListener);
        holder.bindLocationListener(filteredStations.get(pos), this.locationListener);

        // A station counts as a favourite when its id matches any entry in GlobalApp.favouriteChannels.
        // The search is linear in the number of favourites.
        boolean alreadyExists=false;
        for(int i =0;i<GlobalApp.favouriteChannels.size();i++){
            if(filteredStations.get(pos).id==GlobalApp.favouriteChannels.get(i).id){
               //Favorite Channel
                alreadyExists=true;
                break;
            }
        }

        // The star is set either way, so a reused holder never keeps another station's star.
        if(alreadyExists){
            holder.favoriteButton.setImageResource(R.drawable.ic_star_filled);
        }else{
            holder.favoriteButton.setImageResource(R.drawable.ic_star_gray);
        }


        // Only a type exactly equal to "Live", case included, gets the coloured location icon.
        // type must be non-null here.
        if(filteredStations.get(pos).type.equals("Live")){
            holder.locationButton.setImageResource(R.drawable.ic_location);
        }else{
            holder.locationButton.setImageResource(R.drawable.ic_location_grey);
        }
    }


    public static class StationViewHolder extends RecyclerView.ViewHolder {
        CircleImageView icon;
        TextView nameView,descriptionView,channelNoView,categoryView;
        ImageView favoriteButton, locationButton;
        LinearLayout container;


        /**
         * Looks up each child view once, so binds reuse the references instead of searching the
         * row again.
         */
        public StationViewHolder(View itemView) {
            super(itemView);

            icon = (CircleImageView) itemView.findViewById(R.id.ivRadioChannelIcon);
            nameView = (TextView) itemView.findViewById(R.id.tvChannelName);
            descriptionView = (TextView) itemView.findViewById(R.id.tvChannelDescription);
            channelNoView = (TextView) itemView.findViewById(R.id.tvChannelNo);
            categoryView = (TextView) itemView.findViewById(R.id.tvCategory);
            favoriteButton = (ImageView) itemView.findViewById(R.id.ibt_fav);
            locationButton = (ImageView) itemView.findViewById(R.id.ibt_loc);
            container = (LinearLayout) itemView.findViewById(R.id.ll1);

        }

        /**
         * Toggles the station in GlobalApp.favouriteChannels and updates the star directly, without
         * notifying the adapter. The listener runs after the list has changed.
         */
        public void bindFavoriteListener(final Channel item, final FavoriteClickListener listener) {

            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean alreadyExists=false;
                    for(int i =0;i<GlobalApp.favouriteChannels.size();i++){
                        // Only the first match is removed, and the break right after remove(i)
                        // keeps the loop from reading the shifted list.
                        if(item.id==GlobalApp.favouriteChannels.get(i).id){
                            GlobalApp.favouriteChannels.remove(i);
                            favoriteButton.setImageResource(R.drawable.ic_star_gray);
                            alreadyExists=true;
                            break;
                        }
                    }

                    // With no match the station is appended, so each tap flips the state exactly
                    // once.
                    if(!alreadyExists){
                        GlobalApp.favouriteChannels.add(item);
                        favoriteButton.setImageResource(R.drawable.ic_star_filled);
                    }

                    listener.onFavoriteClick(item);
                }
            });
        }

        public void bindItemListener(final Channel item, final ItemClickListener listener) {
            // Taps are taken on the row's container layout, not on the whole item view.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }

        public void bindLocationListener(final Channel item, final LocationClickListener listener) {

            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The location listener fires for every station, whatever its type or icon.
                    listener.onLocationClick(item);
                }
            });
        }
    }


    @Override
    public Filter getFilter() {
        // The search reads a copy taken here, on the UI thread, so a change to stations while
        // it runs cannot break it.
        final List<Channel> all = new ArrayList<>(stations);
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // The query is matched as typed, without trimming, so a lone space matches only
                // names or addresses that contain a space.
                String charString = constraint.toString();
                // This runs off the UI thread, so the rows shown stay as they are until
                // publishResults.
                List<Channel> results;
                if (charString.isEmpty()) {
                    // An empty query returns stations itself rather than the copy, so the full
                    // list shows again.
                    results = stations;
                } else {
                    List<Channel> filteredList = new ArrayList<>();
                    for (Channel station : all) {

                        // Keeps a station when its name or address contains the query, case
                        // ignored; the query "sing" matches the name "Singh Radio". Only these two
                        // fields are compared.
                        if (station.name.toLowerCase().contains(charString.toLowerCase()) || station.address.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(station);
                        }
                    }

                    results = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Both result shapes are ArrayList instances, so this cast holds.
                // notifyDataSetChanged then rebinds every visible row.
                filteredStations = (ArrayList<Channel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
