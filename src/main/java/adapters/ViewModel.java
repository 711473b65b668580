/*
 * Flattens the sections into three parallel lists once, in the constructor, and nothing else adds
 * to them. Each adapter position then needs only three lookups to bind.
 */
package adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sectioned list adapter: each section shows its title, then each group header followed by the
 * group's rows, indented by level; rows tagged "color" = "red" are shown in red.
 */
public class ViewModel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entry i of texts, levels and red all describe position i; add appends to all three, so the
     * lists stay the same length.
     */
    private final List<String> texts = new ArrayList<>();
    private final List<Integer> levels = new ArrayList<>();
    private final List<Boolean> red = new ArrayList<>();

    public ViewModel(List<PackageSection> sections) {
        for (PackageSection section : sections) {
            add(section.title, 0, false);
            for (int i = 0; i < section.groups.size(); i++) {
                add(section.groups.get(i).get("header"), 1, false);
                // section.children needs one entry for each group index i, in the same order as
                // groups.
                for (Map<String, String> row : section.children.get(i))
                    add(row.get("header"), 2, "red".equals(row.get("color")));
            }
        }
    }

    private void add(String text, int level, boolean isRed) {
        texts.add(text);
        levels.add(level);
        red.add(isRed);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass is created; the TextView is
        // looked up again on each bind.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView text = holder.itemView.findViewById(android.R.id.text1);
        text.setText(texts.get(position));
        // Levels 0, 1 and 2 give left padding of 32, 64 and 96 pixels, so titles are indented too.
        text.setPadding(32 * (levels.get(position) + 1), 0, 0, 0);
        // Padding and color are set on every bind because a recycled view still has the previous
        // row's values.
        text.setTextColor(red.get(position) ? Color.RED : Color.BLACK);
    }

    @Override
    public int getItemCount() {
        return texts.size();
    }
}
