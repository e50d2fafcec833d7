/*
 * Lets the user pick a file on the device filesystem, or in save mode a writable folder, then
 * passes the chosen path to the handler as handle(1, path). Folder contents come from
 * FileAccess.list and become sorted FileEntry items. FileEntry reads the static fileTypeFilter,
 * set by the constructor, to drop files of other kinds. Command presses and item activation are
 * both posted to CallbackQueue and handled later in accept. The static currentPath makes the next
 * browser open in the last visited folder.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FileBrowser extends ListScreen implements ResultCallback, CommandListener {
    private Command saveCommand = new Command("Сохранить", Command.SCREEN, 1);
    private Command chooseCommand = new Command("Выбрать", Command.SCREEN, 1);
    private Command returnCommand = new Command("Назад", Command.BACK, 100);
    // file category a listed file must belong to, or -1 to show every file
    public static int fileTypeFilter = -1;
    // last visited folder, kept between browser instances
    private static String currentPath = null;
    private Vector entries;
    private ResponseHandler handler;
    private boolean saveMode;
    private final long maxSize;
    private final String tooLargeMessage;
    // 0 when a command was chosen, 1 when the selected entry was activated
    private int pendingAction;

    /**
     * A remembered file path is cut back to its folder, so "E:/pics/a.jpg" becomes "E:/pics/", and
     * a path without a slash becomes "", which lists the roots. If that folder cannot be loaded,
     * an error screen is shown instead of this list.
     */
    public FileBrowser(ResponseHandler handler, boolean saveMode, long maxSize, String tooLargeMessage, int typeFilter) {
        fileTypeFilter = typeFilter;
        this.handler = handler;
        this.saveMode = saveMode;
        this.maxSize = maxSize;
        this.tooLargeMessage = tooLargeMessage;
        this.setParentForm(new ItemPanel(3, null, null));
        this.addCommand(saveMode ? this.saveCommand : this.chooseCommand);
        this.addCommand(this.returnCommand);
        this.setCommandListener(this);
        if (currentPath == null) {
            currentPath = "";
        }

        int slash;
        if ((slash = currentPath.lastIndexOf('/')) < 0) {
            currentPath = "";
        } else {
            currentPath = currentPath.substring(0, slash + 1);
        }

        if (this.changeDirectory(currentPath, true)) {
            this.showThis();
        } else {
            new ConfirmScreen("Нет доступа к файловой системе телефона", this.listener, null);
        }

    }

    protected final int getItemCount() {
        return this.entries.size();
    }

    protected final View getItem(int index) {
        return (View)this.entries.elementAt(index);
    }

    public final void activateSelected() {
        // Set before posting, because accept reads it to decide whether its argument is a Command.
        this.pendingAction = 1;
        CallbackQueue.getInstance().post(this, null);
    }

    public final void commandAction(Command command, Displayable displayable) {
        this.pendingAction = 0;
        CallbackQueue.getInstance().post(this, command);
    }

    /**
     * Runs later from CallbackQueue; any exception while handling a command is swallowed.
     */
    public final void accept(Object arg) {
        if (this.pendingAction == 0) {
            Command command = (Command)arg;

            try {
                if (command == this.saveCommand) {
                    // The folder is probed with a test file before its path is handed to the
                    // handler.
                    if (!isWritable(currentPath)) {
                        new ConfirmScreen("Папка только для чтения", this, null);
                    } else {
                        this.fireListener();
                        this.handler.handle(1, currentPath);
                    }
                } else if (command == this.chooseCommand) {
                    // Choose acts like activating the selected entry.
                    this.onDeactivate();
                } else if (command == this.returnCommand) {
                    this.fireListener();
                }
            } catch (Exception e) {
            }
        } else if (this.pendingAction == 1) {
            this.onDeactivate();
        }

    }

    /**
     * A name ending in "/" (including "../") is a folder and is entered relative to currentPath. A
     * file is accepted only outside save mode; in save mode, selecting a file does nothing.
     */
    private void onDeactivate() {
        String name;
        boolean isFolder = (name = ((FileEntry)this.getSelectedItem()).name).endsWith("/");

        String message;
        String path;
        FileAccess file;
        if (isFolder) {
            if (!this.changeDirectory(name, false)) {
                message = "Доступ к папке запрещён";
                new ConfirmScreen(message, this, null);
                return;
            }

            this.refreshScreen();
        } else {
            if (!this.saveMode && this.handler != null) {
                path = currentPath + name;
                file = null;

                // FileAccess.open returns null when the API is missing; the resulting exception
                // lands in the Throwable branch below.
                try {
                    (file = FileAccess.open(path)).openConnection(true);
                    // The limit applies only when maxSize is positive and the size is known; if
                    // refreshInfo fails, size stays -1 and the file passes. Example: maxSize
                    // 500000 and size 600000 show tooLargeMessage.
                    if (this.maxSize > 0L) {
                        try {
                            file.refreshInfo();
                        } catch (Exception e) {
                        }

                        if (file.size >= 0L && file.size > this.maxSize) {
                            message = this.tooLargeMessage;
                            new ConfirmScreen(message, this, null);
                            return;
                        }
                    }
                } catch (SecurityException e) {
                    message = "Не разрешено телефоном, проверьте настройки доступа приложения";
                    new ConfirmScreen(message, this, null);
                    return;
                } catch (Throwable e) {
                    message = "Не удалось добавить указанный файл";
                    new ConfirmScreen(message, this, null);
                    return;
                } finally {
                    // An opened file is closed on every exit, including the returns above.
                    if (file != null) {
                        file.close();
                    }

                }

                this.fireListener();
                this.handler.handle(1, path);
            }

        }
    }

    /**
     * Works out the target folder, which becomes currentPath only if it loads. Example: "../" with
     * currentPath "E:/pics/" finds the slash at index 2, so previousFolder is "pics/" and target
     * is "E:/", where the "pics/" entry is then selected. A one-character path such as "/" goes up
     * to the roots, and "../" at the roots fails.
     */
    private boolean changeDirectory(String path, boolean absolute) {
        // when going up, the folder we came from gets selected again
        String previousFolder = "";
        String target;
        if (path.startsWith("/") || absolute) {
            target = path;
        } else if (path.startsWith("../")) {
            if (currentPath.length() == 0) {
                return false;
            }

            if (currentPath.length() == 1) {
                target = "";
            } else {
                int start = currentPath.lastIndexOf('/', currentPath.length() - 2) + 1;
                previousFolder = currentPath.substring(start);
                target = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
            }
        } else {
            target = currentPath + path;
        }

        if (this.loadDirectory(target)) {
            currentPath = target;
            WapTextUtils.sortVector(this.entries);

            for(int i = 0; i < this.entries.size(); ++i) {
                if (((FileEntry)this.entries.elementAt(i)).name.equals(previousFolder)) {
                    this.select(i);
                    return true;
                }
            }

            this.selectFirst();
            return true;
        } else {
            return false;
        }
    }

    private boolean loadDirectory(String path) {
        // The parent form receives the path before loading, so it is set even when loading fails.
        this.getParentForm().setItem(path, 0);

        try {
            // A null result, when the API is missing, throws here and is reported as a failed
            // load.
            FileAccess folder = FileAccess.open(path);
            Enumeration names = folder.list().elements();
            this.entries = new Vector();

            while(names.hasMoreElements()) {
                try {
                    String entryName;
                    // In save mode only folder names, which end in "/", are kept, so "../" always
                    // stays.
                    if ((entryName = (String)names.nextElement()).endsWith("/") || !this.saveMode) {
                        this.entries.addElement(new FileEntry(entryName));
                    }
                } catch (RuntimeException e) {
                    // the entry does not match the file type filter
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates, then deletes, a file named "test" in the folder. Any failure counts as read-only.
     * An existing file with that name (it has a modification time) is left as it is.
     */
    private static boolean isWritable(String folder) {
        boolean writable = false;

        try {
            FileAccess probe;
            (probe = FileAccess.open(folder + "test")).openConnection(false);
            probe.refreshInfo();
            if (probe.lastModified == 0L) {
                probe.openOutputStream().close();
                probe.deleteFile();
            }
            probe.close();
            // Reached only when opening, reading info and any create-and-delete step all
            // succeeded.
            writable = true;
        } catch (Throwable e) {
        }

        return writable;
    }
}
