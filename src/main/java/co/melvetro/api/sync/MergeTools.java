/*
 * Three-way merge of ordered lists. getChanges diffs a parent list against an edited copy into
 * index-based deleted, added and moved records. mergeChanges sorts two such record lists into
 * records both sides can accept and records that clash. applyChanges rebuilds a list from the
 * parent plus a set of records. mergeLists runs these steps in that order, and mergeChanges
 * removes every record it accepts from both lists it is given, so afterwards those lists hold only
 * each side's leftover records.
 */
package co.melvetro.api.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MergeTools {

    /**
     * A single index-based edit, where an index of -1 means it does not apply: deleted sets only
     * sourceIndex, added sets targetIndex and data, and moved sets both indexes.
     */
    public static class Change<T> {
        public enum eTypes {
            deleted,
            added,
            moved
        }

        public eTypes type;
        public int sourceIndex = -1;
        public int targetIndex = -1;
        public T data = null;

        public Change(eTypes type, int targetIndex, T data) {
            this.type = type;
            this.targetIndex = targetIndex;
            this.data = data;
        }

        public Change(eTypes type, int sourceIndex) {
            this.type = type;
            this.sourceIndex = sourceIndex;
        }

        public Change(eTypes type, int sourceIndex, int targetIndex) {
            this.type = type;
            this.sourceIndex = sourceIndex;
            this.targetIndex = targetIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            // Two changes are equal only when type, both indexes and data all match, which lets
            // mergeChanges tell an identical edit on both sides from a clash.
            if (o instanceof Change)
                return sourceIndex == ((Change<?>) o).sourceIndex && targetIndex == ((Change<?>) o).targetIndex &&
                        type == ((Change<?>) o).type && Objects.equals(data, ((Change<?>) o).data);

            return false;
        }
    }

    /**
     * Positions where both lists hold equal items give no change, and items are found with
     * indexOf, so a duplicate resolves to its first index. Example: parent [a,b] and child [b,c]
     * give deleted(0) because a is gone, moved(1 to 0) for b, and added(1,c); b at child index 0
     * adds nothing because it exists in the parent.
     */
    public static <T> List<Change<T>> getChanges(List<T> parent, List<T> child) {
        List<Change<T>> changes = new ArrayList<>();

        for (int i = 0; i < Math.max(parent.size(), child.size()); i++) {
            if (i >= parent.size() || i >= child.size() || !parent.get(i).equals(child.get(i))) {
                if (i < parent.size()) {
                    int indexInChild = child.indexOf(parent.get(i));

                    if (indexInChild < 0)
                        changes.add(new Change<>(Change.eTypes.deleted, i));
                    else
                        changes.add(new Change<>(Change.eTypes.moved, i, indexInChild));
                }

                //Whatever happened to the parent's item here, a child item that isn't in the parent is added.
                if(i < child.size()){
                    int indexInParent = parent.indexOf(child.get(i));

                    if(indexInParent < 0)
                        changes.add(new Change<>(Change.eTypes.added, i, child.get(i)));
                }
            }
        }

        return changes;
    }

    /**
     * Builds the output slot by slot up to the larger of the parent size and the highest
     * targetIndex plus one. At each slot the change targeting it inserts its item first, then the
     * parent item there is kept unless some change has that slot as sourceIndex. Tracing the
     * getChanges example gives: slot 0 inserts b and drops a, slot 1 inserts c and drops b, for
     * [b,c].
     */
    @SafeVarargs
    public static <T> List<T> applyChanges(List<T> parent, List<Change<T>>... changes_params) {
        int max_output_size = parent.size();
        List<Change<T>> changes = new ArrayList<>();

        for (List<Change<T>> param : changes_params) {
            changes.addAll(param);
        }

        for (Change<T> c : changes) {
            max_output_size = Math.max(max_output_size, c.targetIndex + 1);
        }

        List<T> merged = new ArrayList<>();

        for (int i = 0; i < max_output_size; i++) {
            Change<T> add = null;
            Change<T> delete = null;

            for (Change<T> c : changes) {
                // Because of the else, a change that targets this slot is never also taken as its
                // delete; when several changes match, the last one in the combined list order
                // wins.
                if (c.targetIndex == i) {
                    add = c;
                } else if (c.sourceIndex == i) {
                    delete = c;
                }
            }

            if (add != null) {
                if (add.type == Change.eTypes.added || add.type == Change.eTypes.moved) {
                    T data = add.type == Change.eTypes.added ? add.data : parent.get(add.sourceIndex);
                    merged.add(data);
                }
            }

            // Deleted changes have targetIndex -1, so their only effect is here, suppressing the
            // parent item.
            if (delete == null && i < parent.size())
                merged.add(parent.get(i));
        }

        return merged;
    }

    /**
     * A change is accepted when the other list has no change on its target or source index, or
     * when each such change is equal to it. The accepted change is taken out of its own list and
     * the equal match out of the other, so both inputs are left holding only clashing changes.
     */
    public static <T> List<Change<T>> mergeChanges(List<Change<T>> changea, List<Change<T>> changeb) {
        List<Change<T>> merged_changes = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            List<Change<T>> changes = i == 0 ? changea : changeb;
            List<Change<T>> other = i == 0 ? changeb : changea;

            for (int b = 0; b < changes.size(); b++) {
                Change<T> c = changes.get(b);

                //we need to find if the list of changes has a change that conflicts with this one and then merge the 2
                Change<T> findTarget = null;
                Change<T> findSource = null;

                for (Change<T> d : other) {
                    if (c.targetIndex >= 0 && d.targetIndex == c.targetIndex) {
                        findTarget = d;
                        if (findSource != null)
                            break;
                    }
                    if (c.sourceIndex >= 0 && d.sourceIndex == c.sourceIndex) {
                        findSource = d;
                        if (findTarget != null)
                            break;
                    }
                }

                if ((findTarget == null && findSource == null) || (findTarget != null && findSource == null && findTarget.equals(c)) || (findTarget == null && findSource != null && findSource.equals(c)) || (findTarget != null && findSource != null && findTarget.equals(c) && findSource.equals(c))) {
                    merged_changes.add(c);
                    changes.remove(c);
                    // The current element was just removed, so the next one has shifted into this
                    // index.
                    b--;
                    if (findTarget != null) {
                        other.remove(findTarget);
                    } else if (findSource != null) {
                        other.remove(findSource);
                    }
                }
            }
        }

        return merged_changes;
    }

    /**
     * Each flag is true when the merged list differs from the input it was built from.
     */
    public static class MergeResult<T> {

        public boolean bEditedLocal = false;
        public boolean bEditedRemote = false;
        public List<T> mergedLocal = null;
        public List<T> mergedRemote = null;

        MergeResult() {}
    }

    /**
     * When local and remote already match element by element, this returns at once with both
     * merged lists null and both flags false. Otherwise each side gets the agreed changes plus its
     * own clashing ones, so where the sides conflict each merged list keeps its own side's edit.
     */
    public static <T> MergeResult<T> mergeLists(List<T> parent, List<T> local, List<T> remote) {
        MergeResult<T> result = new MergeResult<>();

        if (ListsEqual(local, remote))
            return result;

        List<Change<T>> changes_local = getChanges(parent, local);
        List<Change<T>> changes_remote = getChanges(parent, remote);

        List<Change<T>> changes_merged = mergeChanges(changes_local, changes_remote);

        result.mergedLocal = applyChanges(parent, changes_merged, changes_local);
        result.mergedRemote = applyChanges(parent, changes_merged, changes_remote);

        result.bEditedLocal = !ListsEqual(local, result.mergedLocal);
        result.bEditedRemote = !ListsEqual(remote, result.mergedRemote);

        return result;
    }

    /**
     * Order matters: sizes are compared first, then items pairwise with equals.
     */
    public static <T> boolean ListsEqual(List<T> l1, List<T> l2){
        if (l1.size() != l2.size())
            return false;

        for (int i = 0; i < l1.size(); i++) {
            if (!l1.get(i).equals(l2.get(i)))
                return false;
        }
        return true;
    }
}
