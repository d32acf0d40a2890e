package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.genova.amt.app.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.transit.Line;

/**
 * Expandable list of lines. Groups are Line objects, and their children are looked up by the
 * group's code in childrenByGroup.
 */
public class ExpandableLineAdapter extends BaseExpandableListAdapter
{
    /**
     * Classe contenente la struttura dati usata dall'adapter.
     * E' formata da una lista contenente i gruppi (l'oggetto generico usato per il gruppo è la linea)
     * e una HashMap contenente come chiave il codice della linea
     * e come valore una List<> di oggetti Line
     */
    public static class GroupedLines
    {
        /**
         * Lista dei gruppi (in questo caso una List di Line)
         */
        private List<Line> groups;

        /**
         * HashMap mappante tra il codice della linea e il suo lista di linee figlie
         */
        private HashMap<String, List<Line>> childrenByGroup;

        /**
         * Costruttore
         */
        public GroupedLines(HashMap<String, List<Line>> childrenByGroup, List<Line> groups)
        {
            this.childrenByGroup = childrenByGroup;
            this.groups = groups;
        }

        /**
         * Metodo getter per la HashMap
         */
        public HashMap<String, List<Line>> getChildrenByGroup()
        {
            return childrenByGroup;
        }

        /**
         * Metodo getter per la lista dei groups
         */
        public List<Line> getGroups()
        {
            return groups;
        }
    }

    /**
     * Filtro generico per la lista di linee
     */
    private static class ExpandableLineFilter extends Filter
    {
        /**
         * Holds the adapter's collections as they were when the filter was built. Filtering reads
         * them and writes only to its own results collections.
         */
        private final ExpandableLineAdapter adapter;

        private final GroupedLines source;

        private GroupedLines results;

        private ExpandableLineFilter(ExpandableLineAdapter adapter, GroupedLines source)
        {
            this.adapter = adapter;

            // A new wrapper around the same list and map. publishResults later reassigns the
            // adapter's fields, and this wrapper keeps pointing at the unfiltered collections.
            this.source = new GroupedLines(source.childrenByGroup, source.groups);

            this.results = new GroupedLines(new HashMap<>(), new LinkedList<>());
        }

        /**
         * Metodo di match tra riga e filtro
         */
        private boolean matches(Line line, String filterPattern)
        {
            // The pattern must already be lower-cased and trimmed. Name, start and end are
            // compared by substring.
            return line.getName().toLowerCase().contains(filterPattern) || line.getStart().toLowerCase().contains(filterPattern) || line.getEnd().toLowerCase().contains(filterPattern);
        }


        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            final FilterResults results = new FilterResults();

            // Fresh result collections: the adapter may still be drawing the last published ones.
            this.results = new GroupedLines(new HashMap<>(), new LinkedList<>());

            // With an empty query every group and child comes back.
            if (charSequence.length() == 0)
            {
                this.results.childrenByGroup.putAll(source.childrenByGroup);
                this.results.groups.addAll(source.groups);
            }
            else
            {
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                // A group with at least one matching child is kept with only those children.
                // Otherwise it is kept, with no children entry, if the group itself matches. So a
                // group whose children all miss "abc" but whose own start contains it appears with
                // zero children.
                for (final Line groupEntry : source.groups)
                {
                    List<Line> childrenList = source.childrenByGroup.get(groupEntry.getCode());
                    if(childrenList != null)
                    {
                        boolean groupMatches = false;
                        final List<Line> filteredChildrenList = new LinkedList<>();
                        for(Line childItem : childrenList)
                        {
                            if(matches(childItem, filterPattern))
                            {
                                filteredChildrenList.add(childItem);
                                groupMatches = true;
                            }
                        }
                        if(groupMatches)
                        {
                            this.results.childrenByGroup.put(groupEntry.getCode(), filteredChildrenList);
                            this.results.groups.add(groupEntry);

                            // Skips the group's own test, so a group is never added twice.
                            continue;
                        }
                    }

                    if(matches(groupEntry, filterPattern))
                    {
                        this.results.groups.add(groupEntry);
                    }
                }
            }

            results.values = this.results;
            results.count = this.results.groups.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
            // From here on the adapter shares this run's result collections, which no later
            // filtering run changes.
            this.adapter.data.groups = ((GroupedLines) filterResults.values).groups;
            this.adapter.data.childrenByGroup = ((GroupedLines) filterResults.values).childrenByGroup;
            this.adapter.notifyDataSetChanged();
        }
    }

    // contesto
    private Context context;

    // i dati
    private GroupedLines data;

    // il filtro
    private ExpandableLineFilter filter;

    public ExpandableLineAdapter(Context context, GroupedLines data)
    {
        this.context = context;
        // A new wrapper, so reassigning its fields never touches the caller's GroupedLines.
        this.data = new GroupedLines(data.childrenByGroup, data.groups);
    }

    @Override
    public Line getChild(int groupPosition, int childPosition)
    {
        // Returns null when the group has no entry in childrenByGroup, e.g. a group kept only
        // because it matched the query itself.
        String lineCode = getGroup(groupPosition).getCode();

        List<Line> groupChildren = data.childrenByGroup.get(lineCode);

        if(groupChildren != null)
        {
            return groupChildren.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions, and hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
    {
        // creiamo la view se non esiste
        if (view == null)
        {
            // Inflated without a parent, so the root layout params of buslist_child are ignored.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
                view = inflater.inflate(R.layout.buslist_child, null);
            else
                return null;
        }

        // controlliamo se l'indice supera i limiti dell'array
        if (groupPosition >= data.groups.size())
            return view;

        // se no creiamo e popoliamo la view
        TextView lineName = view.findViewById(R.id.lineName);
        TextView lineStart = view.findViewById(R.id.lineSTART);
        TextView lineEnd = view.findViewById(R.id.lineEND);

        Line lineData = data.groups.get(groupPosition);

        List<Line> lineChildren = data.childrenByGroup.get(lineData.getCode());
        // A missing children entry leaves the three texts unset.
        if(lineChildren != null)
        {
            // prendiamo i dati del child
            Line lineChild = lineChildren.get(childPosition);

            // e li popoliamo
            lineName.setText(lineChild.getName());
            lineStart.setText(lineChild.getStart());
            lineEnd.setText(lineChild.getEnd());
        }

        return view;
    }

    /**
     * Returns zero for out-of-range groups and for groups without a children entry. The group view
     * hides its arrow then.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        // controlliamo se l'indice supera i limiti dell'array
        if (groupPosition >= data.groups.size())
            return 0;

        String lineCode = data.groups.get(groupPosition).getCode();

        List<Line> lineChildren = data.childrenByGroup.get(lineCode);

        if(lineChildren != null)
        {
            return lineChildren.size();
        } else {
            return 0;
        }
    }

    public GroupedLines getData()
    {
        return data;
    }

    /**
     * Not an override, since BaseExpandableListAdapter is not Filterable. The filter is built
     * once, from the data present at the first call.
     */
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new ExpandableLineFilter(this, data);
        }

        return filter;
    }

    @Override
    public Line getGroup(int groupPosition)
    {
        return data.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return data.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // creiamo la view se non esiste
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
                convertView = inflater.inflate(R.layout.listview_line_item, null);
            else
                return null;
        }

        // controlliamo se l'indice supera i limiti dell'array
        if (groupPosition >= data.groups.size())
            return convertView;

        // se no creiamo e popoliamo la view
        TextView lineName = convertView.findViewById(R.id.lineName);
        TextView lineStart = convertView.findViewById(R.id.lineSTART);
        TextView lineEnd = convertView.findViewById(R.id.lineEND);

        LinearLayout lateralLayout = convertView.findViewById(R.id.layoutLateral);
        ImageView lateralIcon = convertView.findViewById(R.id.imageViewLateral);

        // prendiamo i dati
        Line lineData = data.groups.get(groupPosition);

        // e li popoliamo
        lineName.setText(lineData.getName());
        lineStart.setText(lineData.getStart());
        lineEnd.setText(lineData.getEnd());

        // The arrow and its click handler exist only for groups with children. The colour filter
        // tints the arrow with R.color.ArancioneAMT.
        if(getChildrenCount(groupPosition) > 0)
        {
            lateralIcon.setVisibility(View.VISIBLE);
            lateralIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.ArancioneAMT), PorterDuff.Mode.SRC_IN);

            if(isExpanded)
            {
                lateralIcon.setImageResource(R.drawable.ic_arrow_up);
            } else {
                lateralIcon.setImageResource(R.drawable.ic_arrow_down);
            }

            // parent must be the ExpandableListView. The handler toggles the group, animating the
            // expansion.
            lateralLayout.setOnClickListener((v) -> {
                ExpandableListView onClickView = (ExpandableListView)parent;
                if(onClickView.isGroupExpanded(groupPosition)) {
                    onClickView.collapseGroup(groupPosition);
                } else {
                    onClickView.expandGroup(groupPosition, true);
                }
            });
        } else {
            lateralIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
