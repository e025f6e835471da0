/*
 * Holds the list of ROM entries shown to the user, each built from a file path, and the indexer
 * that orders them and supplies section headers for fast scrolling. loadItems turns path strings
 * into Item objects, sorts them by base name and can drop repeated copies. sortItems then swaps in
 * one of four comparators, re-sorts the shared items list and rebuilds the indexer's sections. The
 * indexers are inner classes that read the same items list through the outer instance, so section
 * positions hold only until the list next changes, and refresh must run after each sort. Each Item
 * reads its file size and auto-state timestamp from disk in reload.
 */
package com.dormevex.common;

import android.widget.SectionIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * ROMファイルの情報をまとめて扱うクラス
 */
public class RomInfo {
    /**
     * Backing list that every indexer reads and sorts in place; its order is whatever the last
     * sort left, minus any removals since.
     */
    private ArrayList<Item> items;
    /**
     * Null until sortItems runs; loadItems sorts with its own NameIndexer but does not store it
     * here.
     */
    private BaseIndexer indexer;

    /**
     * コンストラクタ
     */
    public RomInfo() {
        items = new ArrayList<Item>();
        indexer = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * リストサイズ (ROMファイル数) を得る
     * @return ROMファイル数
     */
    public final int getSize() {
        return items.size();
    }

    /**
     * ROMファイルの情報を得る
     * @param pos インデックス
     * @return バラメータが有効ならRomInfo.Item、無効ならnull。
     */
    public final Item getItem(int pos) {
        // Any index outside 0..size-1 makes get throw, and that is turned into null.
        try {
            return items.get(pos);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 現在のインデックスを得る
     * @return インデックス
     */
    public final BaseIndexer getIndexer() {
        // Returns null before the first sortItems call.
        return indexer;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * ROMファイルリストを読み込む
     * @param list ROMファイルの名前の配列
     * @param removeDuplicate 重複を除去するならtrue
     */
    public final void loadItems(ArrayList<String> list, boolean removeDuplicate) {
        // Items are appended, not replaced, so calling this twice without clearItems keeps the
        // earlier entries; each new Item reads the disk in its constructor.
        for (String s : list)
            items.add(new Item(s));
        // Case-insensitive base-name order puts same-named files next to each other, which the
        // duplicate pass below needs.
        Collections.sort(items, new NameIndexer(false));
        if (removeDuplicate) {
            // 重複除去
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                // Only the items right after i are checked; the loop stops at the first one that
                // differs in name. This relies on the sort above, so equal names that are
                // separated by another name would not be removed.
                for (int j = i + 1; j < items.size(); j++) {
                    Item other = items.get(j);
                    // A duplicate needs the exact, case-sensitive base name and the same byte
                    // size, so "A.gba" and "a.gba" sort together but are never merged. For
                    // example, /x/a.gba and /y/a.gba of 512 bytes each keep only the one that came
                    // first in the list.
                    if (item.baseName.equals(other.baseName) && item.fileSize == other.fileSize) {
                        // After removal the next entry slides into slot j, so j is stepped back to
                        // check it too.
                        items.remove(j);
                        j--;
                    } else if (!item.baseName.equals(other.baseName))
                        break;
                }
            }
        }
    }

    /**
     * ROMファイルの情報を消す
     * @param item 消す対象
     */
    public final void removeItem(Item item){
        // Item does not override equals, so this matches by identity; section positions are stale
        // until refreshIndex runs.
        items.remove(item);
    }

    /**
     * 要素のインデックスを取得する
     * @param item 対象
     * @return 位置
     */
    public final int indexOfItem(Item item) {
        // Returns -1 when the item is not in the list.
        return items.indexOf(item);
    }

    /**
     * ROMファイルのファイルサイズと経過時間を再検出する
     * @param path 対象のパス
     */
    public final void refreshItem(String path) {
        // Only the first Item whose path is exactly equal is reloaded; the list is not re-sorted,
        // so a size or play-time order may need sortItems again.
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.path.equals(path)) {
                item.reload();
                break;
            }
        }
    }

    /**
     * すべてのItemを消す
     */
    public final void clearItems() {
        items.clear();
    }

    /**
     * Itemをソートする
     * @param index 種類
     * @param descending 降順ソートならtrue
     */
    public final void sortItems(int index, boolean descending) {
        // index should be one of the IDX_ constants; any other value keeps the previous indexer
        // and re-sorts with it.
        switch (index) {
        case IDX_NAME:
            indexer = new NameIndexer(descending);
            break;
        case IDX_DIR:
            indexer = new DirIndexer(descending);
            break;
        case IDX_SIZE:
            indexer = new SizeIndexer(descending);
            break;
        case IDX_PLAYED:
            indexer = new LastPlayedIndexer(descending);
            break;
        }
        // Sorting must come before refresh, because NameIndexer records list positions when it
        // builds its sections.
        Collections.sort(items, indexer);
        indexer.refresh();
    }

    /**
     * このクラスでつかうインデックスを再更新する
     */
    public final void refreshIndex() {
        // Needs an earlier sortItems call so indexer is set; calling it after removeItem or
        // refreshItem makes section positions match the list again.
        indexer.refresh();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * ROMファイル情報
     */
    public class Item {
        // フルパス
        String path;
        // ベース名
        String baseName;
        // レアルファイル名
        String fileName;
        // イニシャルを大文字にしたベース名
        String initial;
        // ROMファイルが置いてあるディレクトリ
        String directory;
        // ファイルサイズ
        long fileSize;
        // オートセーブ状態最終更新日時
        long lastPlayed = -1;
        // ↑を日付に直したものの差分
        int daysSincePlayed = -1;

        /**
         * コンストラクタ
         * @param path フルパス
         */
        Item(String path) {
            // path must be set before reload, which derives every other field from it.
            this.path = path;
            reload();
        }

        /**
         * A new path re-reads everything from disk, including the auto-state timestamp under the
         * new path.
         */
        public final void setPath(String path){
            this.path = path;
            reload();
        }

        /**
         * ディスクからリフレッシュする
         */
        public final void reload() {
            // Any exception, such as an empty base name making substring fail, is swallowed and
            // leaves the fields set later in the method with their old values.
            try {
                File f = new File(path);
                int pos = new File(path).getName().lastIndexOf(".");
                // pos > 0 keeps dot-leading names whole. For example, "a.gba" gives "a", while
                // ".gba" keeps its full name.
                baseName = pos > 0 ? new File(path).getName().substring(0, pos) : new File(path).getName();
                fileName = new File(path).getName();
                // initial is the first character upper-cased and is the key NameIndexer groups
                // sections by: "zelda" gives "Z".
                initial = baseName.substring(0, 1).toUpperCase();
                // directory keeps the trailing separator: "/sdcard/roms/a.gba" gives
                // "/sdcard/roms/".
                directory = path.substring(0, path.length() - new File(path).getName().length());
                // -1 marks a missing file, which sorts first in an ascending size sort.
                fileSize = f.exists() ? f.length() : -1;
                // フルパス→autostateパス→タイムスタンプ
                File autoState = new File(SaveFileName.getAutoSaveStatePath(path));
                // With no auto-state file, lastPlayed and daysSincePlayed keep their previous
                // values, -1 for a fresh Item.
                if (autoState.exists()) {
                    lastPlayed = autoState.lastModified();
                    long lastPlayed = this.lastPlayed;
                    Calendar now = Calendar.getInstance();
                    Calendar start = Calendar.getInstance();
                    // clear() drops the milliseconds and every other field, so both dates are
                    // exact local midnights and their difference is whole days, give or take a DST
                    // hour. For example, played yesterday at 23:59 gives 1.
                    start.clear();
                    // start is today's local midnight.
                    start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    // now is reused to split the play time into its date fields.
                    now.setTimeInMillis(lastPlayed);
                    Calendar end = Calendar.getInstance();
                    end.clear();
                    end.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    // Rounded, so a day shortened or lengthened by a DST change, such as 23h,
                    // still counts as 1.
                    daysSincePlayed = (int) Math.round((start.getTimeInMillis() - end.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
                }
            } catch (Exception e) {
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 複数インデックス(ROMファイル名、ディレクトリ、サイズ、更新日)のためのベースクラス
     */
    public class BaseIndexer implements SectionIndexer, Comparator {
        /**
         * Read by each subclass's compareItems to choose the operand order.
         */
        protected boolean descending;

        BaseIndexer(boolean descending) {
            this.descending = descending;
        }

        /**
         * The base version treats all items as equal, so a stable sort with a plain BaseIndexer
         * keeps the current order.
         */
        public int compareItems(Item left, Item right) {
            return 0;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object object1, Object object2) {
            // Casts to Item, so this comparator works only on lists of Item.
            return compareItems((Item) object1, (Item) object2);
        }

        @Override
        public Object[] getSections() {
            // An empty array means no section headers for every indexer that does not override
            // this.
            Object[] os = {};
            return os;
        }

        @Override
        public int getPositionForSection(int i) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }

        /**
         * Does nothing here; only NameIndexer builds sections.
         */
        public void refresh() {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * インデックス種類:ROMファイル名用)
     */
    class NameIndexer extends BaseIndexer {

        /**
         * セクション情報
         */
        class NameIndex {
            Item item;
            /**
             * List index of the first item with this initial at the last refresh.
             */
            int position;

            NameIndex(Item item, int position) {
                this.item = item;
                this.position = position;
            }

            @Override
            public String toString() {
                // The section label is the item's upper-cased initial.
                return item.initial;
            }
        }

        /**
         * Null until refresh runs.
         */
        private NameIndex sections[];
        /**
         * The enclosing RomInfo, whose list supplies items and size.
         */
        private RomInfo owner;

        NameIndexer(boolean descending) {
            super(descending);
            owner = RomInfo.this;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareItems((Item) object1, (Item) object2);
        }

        @Override
        public final int compareItems(Item left, Item right) {
            // Case-insensitive, so "mario" and "Mario" compare equal and keep their relative order
            // in a sort.
            if (descending)
                return right.baseName.compareToIgnoreCase(left.baseName);
            else
                return left.baseName.compareToIgnoreCase(right.baseName);
        }

        @Override
        public Object[] getSections() {
            // Returns null before refresh.
            return sections;
        }

        @Override
        public int getPositionForSection(int i) {
            try {
                // An index past the end, or sections still null, gives 0, the top of the list.
                return sections[i].position;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int getSectionForPosition(int i) {
            // Finds the section whose initial matches the item at position i, falling back to
            // section 0. For example, with sections A, B, D, an item starting with D gives 2.
            String name = owner.getItem(i).initial;
            for (int j = 0; j < sections.length; ++j)
                if (name.equals(sections[j].item.initial))
                    return j;
            // 見つからなかった場合は無視
            return 0;
        }

        @Override
        public final void refresh() {
            // refresh index
            ArrayList<NameIndex> index = new ArrayList<NameIndex>();
            // Walks the list in its current order and keeps the first item for each new initial,
            // so each position is where that letter first appears. Items "aa", "ab", "b", "c" give
            // A at 0, B at 2, C at 3.
            for (int i = 0; i < owner.getSize(); ++i) {
                Item item = owner.getItem(i);
                boolean added = false;
                // Linear search over the sections found so far, so the cost grows with items times
                // distinct initials.
                for (int j = 0; j < index.size(); ++j) {
                    if (item.initial.equals(index.get(j).item.initial)) {
                        added = true;
                        break;
                    }
                }
                if (!added)
                    index.add(new NameIndex(item, i));
            }
            // A new array replaces the old one, so an array obtained earlier from getSections does
            // not see the update.
            sections = new NameIndex[index.size()];
            index.toArray(sections);
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * インデックス種類:ROMファイルサイズ用
     */
    class SizeIndexer extends BaseIndexer {
        SizeIndexer(boolean descending) {
            super(descending);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareItems((Item) object1, (Item) object2);
        }

        @Override
        public final int compareItems(Item left, Item right) {
            // Boxing to Long gives a compareTo that cannot overflow, unlike subtracting the two
            // sizes.
            Long l = left.fileSize;
            Long r = right.fileSize;
            if (descending)
                return r.compareTo(l);
            else
                return l.compareTo(r);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * インデックス種類:最終更新日用
     */
    class LastPlayedIndexer extends BaseIndexer {
        LastPlayedIndexer(boolean descending) {
            super(descending);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareItems((Item) object1, (Item) object2);
        }

        @Override
        public final int compareItems(Item left, Item right) {
            Long l = left.lastPlayed;
            Long r = right.lastPlayed;
            // Here descending false compares r with l, so the newest play time comes first and
            // never-played items, -1, come last; descending true gives the opposite order.
            if (descending)
                return l.compareTo(r);
            else
                return r.compareTo(l);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * インデックス種類:ディレクトリ用
     */
    public class DirIndexer extends BaseIndexer {
        DirIndexer(boolean descending) {
            super(descending);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareItems((Item) object1, (Item) object2);
        }

        @Override
        public final int compareItems(Item left, Item right) {
            // Case-sensitive comparison of the directory including its trailing separator; since
            // the sort is stable, items in one folder keep their previous relative order.
            if (descending)
                return right.directory.compareTo(left.directory);
            else
                return left.directory.compareTo(right.directory);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// 定数

    public static final int IDX_NAME = 0;
    public static final int IDX_DIR = 1;
    public static final int IDX_SIZE = 2;
    public static final int IDX_PLAYED = 3;
}
