/*
 * Shows suggested rules as coloured cards with trigger and action icons loaded by URL from their
 * model ids. Tapping a card not yet added sends its rule through RuleDataSource.updateRule and
 * disables the card until the reply arrives. On reply, the item is recorded in addedItems and the
 * card is repainted only if its holder still shows that item. Tapping an added card passes the
 * adapter and the card's current position to RuleSuggestionListCallback, and removeItem keeps the
 * list and RecyclerView in step.
 */
package tw.com.galmevel.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.storage.RuleDataSource;

public class RuleSuggestionListAdapter
        extends RecyclerView.Adapter<RuleSuggestionListAdapter.RuleSuggestionViewHolder> {

    public interface RuleSuggestionListCallback {
        public void onClick(RuleSuggestionListAdapter adapter, int position);
    }

    public class RuleSuggestionViewHolder extends RecyclerView.ViewHolder {

        public ConstraintLayout container;
        public ImageView triggerIcon;
        public ImageView actionIcon;
        public ImageView statusIcon;
        public TextView descriptionText;
        public boolean added;

        public RuleSuggestionViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    public Context context;
    public ArrayList<JSONObject> items;
    public RuleSuggestionListCallback callback;
    /**
     * JSONObject keeps Object's equality, so membership is by instance and matches only the same
     * objects held in items.
     */
    private final Set<JSONObject> addedItems = new HashSet<>();

    @Override
    public void onBindViewHolder(@NonNull RuleSuggestionViewHolder holder, int position) {
        JSONObject item = this.items.get(position);

        // Icon URLs are the site root plus /api/v2/models/<id>/triggericon or /actionicon, using
        // the nested trigger and action ids.
        String triggerIconUrl = String.format("%s%s/%s/triggericon", GalmevelAPI.get_site_root(),"/api/v2/models",  item.optJSONObject("trigger").optString("id"));
        String actionIconUrl = String.format("%s%s/%s/actionicon", GalmevelAPI.get_site_root(),"/api/v2/models", item.optJSONObject("action").optString("id"));
        Timber.d(triggerIconUrl);
        Timber.d(actionIconUrl);

        String ruleName = item.optString("name");
        boolean editable = item.optString("active").equals("1");

        // The background cycles with position: 0 is green, 1 purple, 2 blue, and 3 green again.
        int[] colors = {R.color.rule_suggestion_bg_green, R.color.rule_suggestion_bg_purple, R.color.rule_suggestion_bg_blue};
        int color = this.context.getResources().getColor(colors[position % colors.length ]);
        holder.container.setBackground(Utility.getCornerBackground(this.context,color,4, Color.WHITE ));

        Picasso.get().load(triggerIconUrl).into(holder.triggerIcon);
        Picasso.get().load(actionIconUrl).into(holder.actionIcon);
        holder.descriptionText.setText(ruleName);
        // Restores state on every bind because view holders are recycled; the added mark is kept
        // per item across rebinds.
        holder.added = this.addedItems.contains(item);
        holder.statusIcon.setImageResource(holder.added ? R.drawable.ic_done : R.drawable.ic_add_circle);

        // lighter backgrounds shown once the rule has been added
        int[] lightColors = {R.color.rule_suggestion_bg_green_light, R.color.rule_suggestion_bg_purple_light, R.color.rule_suggestion_bg_blue_light};
        // The position is read at click time rather than captured at bind, so rows shifted by
        // removeItem report where they are now.
        holder.container.setOnClickListener((v)->{this.onSuggestionClick(holder, holder.getAdapterPosition(), item, lightColors, v);});
    }

    @NonNull
    @Override
    public RuleSuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_rule_suggestion_content, parent, false);
        RuleSuggestionViewHolder holder = new RuleSuggestionViewHolder(view);

        holder.container = view.findViewById(R.id.rule_suggestion_content);
        holder.triggerIcon = view.findViewById(R.id.rule_suggestion_trigger_icon);
        holder.actionIcon = view.findViewById(R.id.rule_suggestion_action_icon);
        holder.statusIcon = view.findViewById(R.id.rule_suggestion_status_icon);
        holder.descriptionText = view.findViewById(R.id.rule_suggestion_rule_description);
        holder.added = false;

        return holder;
    }


    public RuleSuggestionListAdapter(Context context, ArrayList<JSONObject> items,  RuleSuggestionListCallback callback) {
        super();
        this.context = context;
        this.callback = callback;

        this.items = new ArrayList<>();
        // Copies the caller's list, so later changes to that list do not reach this adapter; the
        // JSONObject elements themselves are shared.
        this.items.addAll(items);
    }

    private void onSuggestionClick(RuleSuggestionViewHolder holder, int position, JSONObject data, int[] colors, View view) {

        // An already added rule goes to the callback; otherwise the rule is sent to
        // RuleDataSource.
        if(holder.added) {
            this.callback.onClick(this, position);
        }
        else {
            // Stays disabled until the update reply arrives, so repeated taps cannot send the same
            // rule twice.
            holder.container.setEnabled(false);
            RuleDataSource.getInstance().updateRule(data, (s)-> {
                // Recorded before the holder check, so the added mark survives even if this row
                // was recycled and appears on its next bind.
                this.addedItems.add(data);
                int current = holder.getAdapterPosition();
                // The holder may now show another item or none at all. It is repainted only if it
                // still shows this very instance; otherwise it is just re-enabled.
                if (current != RecyclerView.NO_POSITION && this.items.get(current) == data) {
                    onRuleAdded(holder, colors, current, s);
                } else {
                    holder.container.setEnabled(true);
                }
            });
        }
    }

    /**
     * Called only while the holder still shows the added item; the given position decides the
     * colour.
     */
    private void onRuleAdded(RuleSuggestionViewHolder holder, int[] colors, int position, String value) {
        Timber.d("add rule success: %s", value);
        holder.statusIcon.setImageResource(R.drawable.ic_done);
        holder.descriptionText.setText(this.context.getString(R.string.rule_suggestion_add_success));
        holder.added = true;
        holder.container.setEnabled(true);
        // The colours passed in are the light set, so the card keeps its cycle index in a lighter
        // shade; for example, position 4 gives light purple.
        int color = this.context.getResources().getColor(colors[position % colors.length ]);
        holder.container.setBackground(Utility.getCornerBackground(this.context,color,4, Color.WHITE ));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Remove from the data first so the count matches when RecyclerView is notified; later rows
     * read their current position when clicked.
     */
    public void removeItem(int index) {
        // An out-of-range index throws from ArrayList before RecyclerView is notified.
        this.items.remove(index);
        notifyItemRemoved(index);
    }
}
