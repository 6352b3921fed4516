/*
 * Feeds a RecyclerView with raagi rows and narrows them with a text filter. The adapter keeps the
 * full list and a shown list. Counting, binding and click handling all read the shown list, which
 * starts as the same object as the full list and is swapped by the filter. Each row loads a
 * picture named after the raagi from the server and falls back to a default drawable. Clicking a
 * row hands its Raagi to the listener given at construction.
 */
package sikh.studio.punjabiradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RaagiAdapter extends RecyclerView.Adapter implements Filterable{
    private Context context;
    private ArrayList<Raagi> raagis;
    /**
     * The list currently displayed; it is replaced as a whole in publishResults and never edited
     * in place.
     */
    private List<Raagi> filteredRaagis;
    private final RaagiClickListener listener;

    public RaagiAdapter(Context context , ArrayList<Raagi> raagis , RaagiClickListener listener){
        this.context = context;
        this.raagis = raagis;
        this.listener = listener;
        filteredRaagis = raagis;
    }
    @Override
    public int getItemCount() {
        return filteredRaagis.size();
    }
    /**
     * Each row uses layout3; onCreateViewHolder delegates here.
     */
    public RaagiViewHolder inflateViewHolder(ViewGroup parent , int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.layout3 , parent , false);
        return new RaagiViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RaagiViewHolder) holder , position);
    }

    public void bindViewHolder(RaagiViewHolder holder , int position) {
        // The image URL is serverUrl + "/raagi_pics/" + name + ".jpg", so a raagi named X loads
        // <server>/raagi_pics/X.jpg; if that load fails, raagi_default is shown.
        Picasso.with(context).load(GlobalApp.serverUrl+"/raagi_pics/"+filteredRaagis.get(position).name+".jpg")
                .error(R.drawable.raagi_default)
                .into(holder.image);
        holder.title.setText(filteredRaagis.get(position).name);
        // Binding again replaces the click listener, so a recycled holder reports the raagi now at
        // its position.
        holder.bind(filteredRaagis.get(position),listener);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent , viewType);
    }

    public static class RaagiViewHolder extends RecyclerView.ViewHolder{
        LinearLayout container;
        TextView title;
        CircleImageView image;
        public RaagiViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll1);
            image = (CircleImageView) itemView.findViewById(R.id.iv);
            title = (TextView) itemView.findViewById(R.id.tv2);
        }
        /**
         * Clicks are taken on the ll1 container, so the whole row, not only the title, triggers
         * the listener.
         */
        public void bind(final Raagi raagi , final RaagiClickListener listener){
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRaagiClick(raagi);
                }
            });
        }
    }

    public interface RaagiClickListener{
        void onRaagiClick(Raagi raagi);
    }

    public Filter getFilter(){
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test on name: "singh" matches "Bhai
                // Singh Ji". An empty query returns the full list object itself.
                String charString = constraint.toString();
                // This runs on a worker thread, so the shown list changes only in publishResults.
                FilterResults filterResults = new FilterResults();
                if(charString.isEmpty()){
                    filterResults.values = raagis;
                } else {
                    List<Raagi> filteredList = new ArrayList<>();
                    for(Raagi raagi : raagis){
                        if(raagi.name.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(raagi);
                        }
                    }

                    filterResults.values = filteredList;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because both branches store an ArrayList.
                filteredRaagis = (ArrayList<Raagi>) filterResults.values;
                // A full refresh is used because the new result can differ from the old one at any
                // position.
                RaagiAdapter.this.notifyDataSetChanged();
            }
        };
    }

}
