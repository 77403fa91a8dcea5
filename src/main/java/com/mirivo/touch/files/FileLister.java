/*
 * Lists the entries of a local directory node as FileItem objects, filtering them by hidden state,
 * media type and whether folders are wanted, and optionally sorting them. The package-private
 * constructor records the folder's name in the shared AppSettings path list, and toSortKey uses
 * that list to rank folders. Both listEntries and listSorted read files through listRoot and pass
 * each one through toEntry, which returns null for any file it rejects.
 */
package com.mirivo.touch.files;

import android.os.Environment;

import com.mirivo.touch.AppSettings;

import java.io.File;
import java.util.ArrayList;

public class FileLister
{
    /**
     * When true, toEntry keeps directories without applying the media filter; when false it drops
     * them.
     */
    public boolean includeFolders = true;

    public boolean showHidden;

    public boolean showNonMedia;

    private LocalDirectory node;

    protected FileLister()
    {
    }

    /**
     * The shared path list works as a ranking. A name already present moves one slot toward the
     * front, so repeated visits raise it. A new name is appended, or, once the list holds more
     * than 40 names, replaces the one at index 39. The filters start from the location's writable
     * and hidden flags.
     */
    FileLister(LocalDirectory node)
    {
        String path = node.getName();
        int i = AppSettings.instance.paths.indexOf(path);
        if (i > -1)
        {
            if (i > 0)
            {
                AppSettings.instance.paths.remove(i);
                AppSettings.instance.paths.add(i - 1, node.name);
            }
        } else if (AppSettings.instance.paths.size() > 40)
        {
            AppSettings.instance.paths.set(39, node.name);
        } else
        {
            AppSettings.instance.paths.add(node.name);
        }
        this.node = node;
        Location loc = node.getLocation();
        showNonMedia = loc.writable;
        showHidden = loc.hidden;
    }

    /**
     * listSorted compares these keys as strings, ignoring case. A folder in the path list gets its
     * index, e.g. "3". Standard folders absent from the list get "91" to "97", and any other name
     * is its own key. So "3" sorts before "91", and both sort before names that start with
     * letters.
     */
    public static String toSortKey(String name)
    {
        int i = AppSettings.instance.paths.indexOf(name);
        if (i > -1)
        {
            return Integer.toString(i);
        }
        if (name.equals(Environment.DIRECTORY_DCIM))
        {
            return "91";
        }
        if (name.equals(Environment.DIRECTORY_PICTURES))
        {
            return "92";
        }
        if (name.equals(Environment.DIRECTORY_MUSIC))
        {
            return "93";
        }
        if (name.equals(Environment.DIRECTORY_MOVIES))
        {
            return "94";
        }
        if (name.equals(Environment.DIRECTORY_DOWNLOADS))
        {
            return "95";
        }
        if (name.equals(Environment.DIRECTORY_RINGTONES))
        {
            return "96";
        }
        if (name.equals(Environment.DIRECTORY_PODCASTS))
        {
            return "97";
        }
        return name;
    }

    protected FileItem toEntry(File file)
    {
        LocalFile entry;
        if (file.isDirectory())
        {
            entry = new LocalDirectory(file.getAbsolutePath(), node);
        } else
        {
            entry = new LocalFile(file.getAbsolutePath(), node);
        }
        // Either test marks a file hidden: the item's own isHidden or the java.io.File flag.
        if (!showHidden && (entry.isHidden() || file.isHidden()))
        {
            entry = null;
        } else
        {
            if (includeFolders)
            {
                if (entry.isDirectory())
                {
                    return entry;
                }
            } else if (entry.isDirectory())
            {
                return null;
            }
            if (!showNonMedia && !entry.isMedia())
            {
                entry = null;
            }
        }
        return entry;
    }

    protected File[] listRoot()
    {
        return node.getFile().listFiles();
    }

    public ArrayList<FileItem> listEntries()
    {
        ArrayList<FileItem> result;
        File[] files = listRoot();
        int n;
        // listFiles returns null when the path can't be listed, and that case yields an empty
        // list.
        if (files == null)
        {
            n = 0;
        } else
        {
            n = files.length;
        }
        result = new ArrayList<FileItem>(n);
        for (int i = 0; i < n; i++)
        {
            FileItem entry = toEntry(files[i]);
            if (entry != null)
            {
                result.add(entry);
            }
        }
        return result;
    }

    public ArrayList<FileItem> listSorted()
    {
        File[] root = listRoot();
        int n = root == null ? 0 : root.length;
        ArrayList<FileItem> result = new ArrayList<FileItem>(n);
        for (int i = 0; i < n; i++)
        {
            FileItem file = toEntry(root[i]);
            if (file == null)
            {
                continue;
            }
            int rn = result.size();
            String key1;
            if (file.isDirectory())
            {
                key1 = FileLister.toSortKey(file.getName());
            } else
            {
                key1 = file.getName();
            }
            // Insertion sort: the new item goes before the first existing item whose key compares
            // greater, and is appended if none does. Items with equal keys keep their listing
            // order. Keys are recomputed on every comparison, so the cost grows with the square of
            // the count.
            int j = 0;
            while (j < rn)
            {
                FileItem old = result.get(j);
                String key2;
                if (old.isDirectory())
                {
                    key2 = FileLister.toSortKey(old.getName());
                } else
                {
                    key2 = old.getName();
                }
                if (key1.compareToIgnoreCase(key2) >= 0)
                {
                    j++;
                    continue;
                }
                result.add(j, file);
                break;
            }
            if (j == rn)
            {
                result.add(file);
            }
        }
        return result;
    }
}
