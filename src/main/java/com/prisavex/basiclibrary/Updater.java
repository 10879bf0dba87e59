/*
 * Mirrors a remote project into a local directory. update builds a model of entries to fetch, then
 * install lists the remote project, rewrites remote paths to local "install" paths and copies each
 * model file or folder tree. After that, generateBin copies build/classes into bin. updateUser
 * overlays the user's remote folder on the same local root. The remotePath and localPath fields
 * are shared state: generatePaths reads them, and install changes them for each folder and
 * restores them afterward. Progress goes to a log file named on the first log call.
 */
package com.prisavex.basiclibrary;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Automatic application updater
 *
 */
public class Updater extends Program {

    static Updater instance;
    String remotePath;
    String localPath;
    XML xproject;
    XML model;
    String logfile = null;

    /**
     * Later calls return the first instance unchanged, so only the first parent's settings are
     * used.
     */
    public static Updater getInstance(Program parent) {
        if (instance != null) {
            return instance;
        }
        instance = new Updater();
        instance.settings = parent.settings;
        return instance;
    }

    /**
     * Updates a project
     *
     * @param project
     * @param dest
     */
    public void update(String project, String dest) {
        // The model is built only once, while the overload with a user rebuilds it on every call.
        if (model == null) {
            constructModel();
        }
        this.install(project, dest);
    }

    public void update(String project, String dest, String user) {
        // updateUser relies on localPath, which this install sets to dest.
        constructModel();
        this.install(project, dest);
        if (user != null) {
            updateUser(project, user);
        }
    }

    /**
     * Create a model (XML) basic structure
     */
    public void constructModel() {
        // The model holds one "file" entry and five "folder" entries. Each is named by "remote"
        // and may also carry a "local" name, which install uses in place of the remote name for
        // folders.
        model = new XML("project");
        XML file = model.newChild("file");
        file.setValue("remote", "settings.xml");
        XML folder = model.newChild("folder");
        folder.setValue("remote", "build/classes");
        folder = model.newChild("folder");
        folder.setValue("remote", "layouts");
        folder = model.newChild("folder");
        folder.setValue("remote", "images");
        folder = model.newChild("folder");
        folder.setValue("remote", "xml");
    
        folder = model.newChild("folder");
        folder.setValue("remote", "dist");
    }

    /**
     * Normalizes path separators and drops the part before the first slash
     *
     * @param xml
     */
    public void clean(XML xml) {
        String path = xml.getValue("path");
        if (path != null) {
            // Backslashes become slashes and everything before the first slash is cut; for
            // example, "C:\proj\a" becomes "C:/proj/a" and then "/proj/a".
            path = path.replace("\\", "/");
            int p = path.indexOf("/");
            path = path.substring(p);
            xml.setValue("path", path);
        }
        for (XML child : xml.children()) {
            clean(child);
        }
    }

    /**
     * Generate a local path, the corresponding absolute path to a remote one
     *
     * @param dir
     */
    public void generatePaths(XML dir) {
        String path = dir.getValue("path");
        if (path != null) {
            // String.replace swaps every occurrence of remotePath; with remotePath "/projects/app"
            // and localPath "D:/app", "/projects/app/xml/a.xml" maps to "D:/app/xml/a.xml".
            String install = path.replace(remotePath, localPath);
            dir.setValue("install", install);
        }

        for (XML child : dir.children()) {
            path = child.getValue("path");
            String install = path.replace(remotePath, localPath);
            child.setValue("install", install);
            // Each child gets an install path, but only children flagged as directories are walked
            // further.
            if(child.getBoolean("dir")){
                generatePaths(child);
            }
        }
    }

    public void log(Object obj) {
        if (logfile == null) {
            String date = new Date().toString();
            // Colons become periods and everything from the last period on is dropped, giving a
            // file-name-safe stamp.
            date = date.replace(":", ".");
            int p = date.lastIndexOf(".");
            date = date.substring(0, p);
            logfile = "Updater-" + date + ".log";
        }

        Files.append(logfile, obj.toString() + "\n");
    }

    /**
     * Installs a project
     *
     * @param project
     * @param dest
     */
    public void install(String project, String dest) {
        String remote = "projects/" + project;
        File f = new File(dest);

        try {
            xproject = getRemoteDirectory(remote);
            clean(xproject);
            remotePath = xproject.getValue("path");
            localPath = dest;
            generatePaths(xproject);

            // A model.xml in the working directory replaces the current model.
            f = new File("model.xml");
            if (f.exists()) {
                model = readXML("model.xml");
            }

            File di = new File(localPath);           

            if (!di.exists()) {
                di.mkdirs();
            }

            for (XML child : model.children()) {
                if (child.is("file")) {
                    String remoteFile = remotePath + "/" + child.getValue("remote");
                    String localFile = localPath + "/" + child.getValue("remote");
                    copyRemote(remoteFile, localFile);
                } else {
                    String rdir = child.getValue("remote");
                    // The folder's local name defaults to its remote name.
                    String ldir = localPath + "/" + child.getValue("local", rdir);
                    rdir = remotePath + "/" + child.getValue("remote");
                    log("FILE  " + child.getTag() + " " + rdir + " LOCAL " + ldir);
                    
                    XML xdir = getRemoteDirectory(rdir);
                    clean(xdir);
                    // the folder's files go to its local folder
                    String projectPath = remotePath;
                    // remotePath and localPath are pointed at this folder only while its listing
                    // is mapped, then restored so later entries and generateBin use the
                    // project-level paths.
                    remotePath = xdir.getValue("path");
                    localPath = ldir;
                    generatePaths(xdir);
                    remotePath = projectPath;
                    localPath = dest;
                    this.install(xdir);
                }
            }
            // This runs with localPath restored to dest.
            this.generateBin();
        } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Updates files specific to this user
     *
     * @param user
     */
    public void updateUser(String project, String user) {
        String remote = "projects/" + project + "/users/" + user;

        try {
            xproject = getRemoteDirectory(remote);
            if (xproject == null) {
                return;
            }
            clean(xproject);
            // localPath is still the destination from the previous install, so the user's tree is
            // mapped onto the project root.
            remotePath = xproject.getValue("path");
            generatePaths(xproject);
            log("UPDATE USER " + xproject);
            // Forcing replace overwrites local files whatever their dates.
            xproject.setValue("replace", true);
            install(xproject);
        } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copy binaries to bin directory
     */
    public void generateBin() {
        File build = new File(localPath + "/build/classes");
        log("Generating bin directory");
        // Only the direct entries of build/classes are copied, into localPath/bin under the same
        // names.
        for (File f1 : build.listFiles()) {
            String newpath = localPath + "/bin/" + f1.getName();
            log("FILE " + f1.getAbsolutePath() + " new " + newpath);
            File fn = new File(newpath);
            File fnp = fn.getParentFile();
            if (!fnp.exists()) {
                fnp.mkdirs();
            }
            log("Copy " + f1.getAbsolutePath() + " to " + newpath);
            Files.copyFile(f1.getAbsolutePath(), newpath);
        }
    }

    /**
     * Recursive method to update a directory. Also create missing local
     * directories corresponding to those existing in the remote installation
     *
     * @param dir
     */
    public void install(XML dir) {
        File f;
        boolean replace = dir.getBoolean("replace");
        String path = dir.getValue("path");
        String install = dir.getValue("install");
        log("installing " + install);
         File fins = new File(install);
        // Creates the local directory when the listing marks this node as a directory and it does
        // not exist yet.
        if(dir.getBoolean("dir") && !fins.exists()){
            log("Create directory "+fins);
             fins.mkdirs();
        }

        for (XML file : dir.getChilds()) {
            if (file.getBoolean("dir")) {
                // The parent's replace flag is passed down before recursing, so a forced update
                // reaches every subdirectory.
                file.setValue("replace", replace);               
                this.install(file);
            } else {
                path = file.getValue("path");
                install = file.getValue("install");
                 f = new File(install);

                // An existing file is fetched again only when its remote date compares greater
                // than the local last-modified time; otherwise the file is copied unconditionally.
                if (f.exists() && !replace) {
                    Date n = file.getDate("date");
                    Date o = new Date(f.lastModified());
                    log("path " + path + " DATE remote: " + n + " local: " + o);
                    
                    if (n.compare(o) > 0) {
                        this.copyRemote(path, install);
                    }
                } else {
                    log("Creationg or replacing " + path + " for " + install);
                    this.copyRemote(path, install);
                }
            }
        }
    }

    /**
     * Copy a file from a remote location to a local one
     *
     * @param path
     * @param local
     */
    public void copyRemote(String path, String local) {
        try {

            log("COPY remote=" + path + " local=" + local);
            // A null download is logged and skipped rather than treated as an error.
            byte[] b = getRemoteFile(path);
            if (b == null) {
                log(path + "IS NULL");
                return;
            }
            File f = new File(local);
            File parent = f.getParentFile();
            // Parent directories are created first so the write can go to a new path.
            if (!parent.exists()) {
                parent.mkdirs();
            }         

            Files.writeFile(local, b);

        } catch (IOException ex) {
            // I/O errors are logged here and not passed to the caller.
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
