/*
 * Exports one or more projects, sent as JSON in the request, to downloadable schedule files
 * bundled in a zip archive. doPost writes each project into a fresh temporary directory, either as
 * the raw JSON (.gcp) or through an MPXJ writer. For the MPXJ formats, buildProjectFile turns the
 * JSON task tree into tasks and resource assignments (addTaskTree, addAssignment), then adds links
 * (addDependencies). The links are looked up through tasksById, so the whole tree must be added
 * first. Resources and their calendars are cached per file in instance maps, which is why doPost
 * is synchronized. The archive is zipped and streamed, and archives older than ten minutes are
 * swept from the temp directory.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.core.DependencySchedule;
import com.obvelin.jira.core.TaskIdentifiers;
import com.obvelin.jira.core.VersionUtils;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.model.DependencyType;
import com.obvelin.jira.plugins.PluginException;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.WorkCalendar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.mpxj.Day;
import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectCalendar;
import net.sf.mpxj.ProjectCalendarException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mpx.MPXWriter;
import net.sf.mpxj.mspdi.MSPDIWriter;
import net.sf.mpxj.planner.PlannerWriter;
import net.sf.mpxj.primavera.PrimaveraPMFileWriter;
import net.sf.mpxj.writer.AbstractProjectWriter;

public class ExportFileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final int version = 1;
    /**
     * Used both to name the archive and to recognise old archives in deleteExpiredArchives.
     */
    private static final String ZIP_SUFFIX = ".zip";
    /**
     * Lookup state for a single export; doPost clears the task maps and buildProjectFile the
     * resource and calendar maps, so names and ids from an earlier request or file are not reused.
     */
    Map<String,Resource> resourcesByName = new HashMap<String, Resource>();

    Map<String,ProjectCalendar> calendarsByName = new HashMap<String, ProjectCalendar>();

    /**
     * Maps a JSON row Id to the MPXJ task made for it; filled by addTaskTree and read by
     * addDependencies to resolve both ends of a link.
     */
    Map<String,Task> tasksById = new HashMap<String, Task>();

    /**
     * Cleared per request, not per project, so an Id already exported earlier in the same request
     * is skipped in later projects too.
     */
    Set<String> processedIds = new HashSet<String>();
    
    /**
     * Only the exact string "false" flattens group rows in addTaskTree, and only "true" keeps them
     * in .gcp output; a missing parameter (empty) keeps them in addTaskTree but flattens the .gcp
     * output.
     */
    String exportGroupBy = "";

    /**
     * When "true", each task's text field 1 carries its JSON Id.
     */
    String roundTrip = "";

    /**
     * GET takes the same parameters and path as POST.
     */
    @Override public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        doPost(req, resp);
    }

    /**
     * Synchronized because the lookup fields are servlet instance state shared by all requests.
     */
    @Override
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        tasksById.clear();
        processedIds.clear();
        // These three headers stop the browser and proxies from caching the download.
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setDateHeader("Expires", 0);
        // Every output file is recorded here so it can be zipped and then deleted in the finally
        // block.
        List<File> arrayList = new ArrayList<File>();
        // Paths are compared lowercased, so names that differ only in case do not overwrite each
        // other on case-insensitive file systems.
        Set<String> usedPaths = new HashSet<String>();
        String prefix = "jgcp";
        // The archive is written beside this directory as its path plus ".zip", so its name starts
        // with the prefix and carries the timestamp that deleteExpiredArchives parses.
        File createTempDirectory = createTempDirectory(prefix);
        String tmpPath = createTempDirectory.getAbsolutePath();
        String name = null;
        ServletException failure = null;
        String formatType = req.getParameter("formatType");
        
        exportGroupBy = req.getParameter("ifExportGroupBy") != null ? req.getParameter("ifExportGroupBy") : "";
        roundTrip = req.getParameter("ifRoundTrip") != null ? req.getParameter("ifRoundTrip") : "";

        // Each element must hold "name" and "datas", where "datas" is the project's task tree as a
        // JSON string.
        JSONArray projectDatas = (JSONArray) JSONSerializer.toJSON(req.getParameter("projectDatas"));
        Iterator<?> iterator = projectDatas.iterator();
        while (iterator.hasNext()) {
            FileOutputStream outputStream = null;
            JSONObject obj = (JSONObject) iterator.next();
            String projectName = obj.getString("name");
            String datas = obj.getString("datas");
            ProjectFile file = null;
            // path separators in the name must not leave the temp directory
            String baseFilePath = tmpPath + File.separator + projectName.replace('/', '_').replace('\\', '_');
            String outputFilePath = baseFilePath;
            // Appends a counter until the path is new: three projects named "A" become A, A(2) and
            // A(3).
            for (int n = 2; !usedPaths.add(outputFilePath.toLowerCase()); n++) {
                outputFilePath = baseFilePath + "(" + n + ")";
            }
            // Project names are joined with "+" to form the download name, e.g. "A+B".
            if (name == null) {
                name = projectName;
            } else {
                name = name + "+" + projectName;
            }
            String suffix = "";
            try {
                AbstractProjectWriter projectFileWriter = null;
                if ("mpx".equals(formatType)) {
                    suffix = ".mpx";
                    resp.setContentType("application/x-project");
                    projectFileWriter = new MPXWriter();
                    outputStream = new FileOutputStream(outputFilePath + suffix);
                    arrayList.add(new File(outputFilePath + suffix));
                } else if ("planner".equals(formatType)) {
                    suffix = ".planner";
                    resp.setContentType("application/x-planner");
                    projectFileWriter = new PlannerWriter();
                    outputStream = new FileOutputStream(outputFilePath + suffix);
                    arrayList.add(new File(outputFilePath + suffix));
                } else if ("mspid".equals(formatType)) {
                    suffix = ".xml";
                    resp.setContentType("text/xml");
                    projectFileWriter = new MSPDIWriter();
                    outputStream = new FileOutputStream(outputFilePath + suffix);
                    arrayList.add(new File(outputFilePath + suffix));
                } else if ("pm".equals(formatType)) {
                    suffix = ".pm";
                    resp.setContentType("application/x-primavera");
                    projectFileWriter = new PrimaveraPMFileWriter();
                    outputStream = new FileOutputStream(outputFilePath + suffix);
                    arrayList.add(new File(outputFilePath + suffix));
                } else if ("mpp".equals(formatType)) {
                    // The mpp, mpd and xer formats are rejected, which turns the whole request
                    // into an error.
                    throw new PluginException("Not supported");
                } else if ("mpd".equals(formatType)) {
                    throw new PluginException("Not supported");
                } else if ("xer".equals(formatType)) {
                    throw new PluginException("Not supported");
                } else if (formatType.equals("gcp")) {
                    suffix = ".gcp";
                    outputStream = new FileOutputStream(outputFilePath + suffix);
                    arrayList.add(new File(outputFilePath + suffix));
                    writeJson(outputStream, datas);
                    continue;
                } else {
                    throw new PluginException("Not supported");
                }

                resp.setHeader("Content-Disposition", "attachment; filename=" + projectName + suffix);
                // The project file is built only after the writer and stream exist, so an unknown
                // format fails before any JSON is parsed.
                file = buildProjectFile(datas);
                projectFileWriter.write(file, outputStream);
            } catch (Exception e) {
                // The loop continues with the remaining projects, and only the last failure is
                // kept; it is thrown after cleanup, and no archive is sent.
                failure = new ServletException(e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            // Nothing is zipped when the array was empty or any project failed.
            if (name != null && failure == null) {
                zipFiles(arrayList, new File(tmpPath + ZIP_SUFFIX));
                streamDownload(resp, tmpPath, ZIP_SUFFIX, name);
            }
        } finally {
            // zipFiles already deletes the files it copied, so this removes the rest, for example
            // those left when a project failed. The directory can only be removed once it is
            // empty.
            for (File leftover : arrayList) {
                leftover.delete();
            }
            createTempDirectory.delete();
            // The archive just streamed is not deleted here; a later request's sweep removes it
            // once it is older than ten minutes.
            deleteExpiredArchives(createTempDirectory.getParentFile(), prefix);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Reads the creation time back from names built by createTempDirectory plus ".zip". For
     * "jgcp42-5000.zip" the text between prefix and suffix is "42-5000", and the part after the
     * first dash, 5000, is the timestamp in milliseconds.
     */
    private static void deleteExpiredArchives(File parentDirectory, String prefix) {
      long expire = 10 * 60 * 1000L; // delete after 10 minutes
      long now = System.currentTimeMillis();

      for(File zipFile : parentDirectory.listFiles()) {
          String name = zipFile.getName();
          if (!name.startsWith(prefix) || !name.endsWith(ZIP_SUFFIX)) {
            continue;
          }
          String timeAsString = name.substring(prefix.length(), name.length() - ZIP_SUFFIX.length());
          int timestampIndex = timeAsString.indexOf('-');
          if (timestampIndex < 0) {
              continue;
          }
          String timestamp = timeAsString.substring(timestampIndex + 1);

          try {
            long zipTimestamp = Long.valueOf(timestamp).longValue();
            long delta = now - zipTimestamp;
            if (delta > expire) {
                zipFile.delete();
            }
          } catch (Throwable t) {
            t.printStackTrace();
          }

      }
    }

    /**
     * Reserves a unique name with createTempFile, then swaps that file for a directory of the same
     * name. The "-" plus current milliseconds suffix is what the expiry sweep later reads.
     */
    public static File createTempDirectory(String prefix)
            throws IOException {
        final File temp;

        temp = File.createTempFile(prefix, "-" + Long.toString(System.currentTimeMillis()));

        if(!(temp.delete())) {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }

        if(!(temp.mkdir())) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }

        return (temp);
    }

    /**
     * Each entry uses the file's bare name and the source is deleted once copied. An IOException
     * ends the archive there and is thrown.
     */
    private void zipFiles(List<File> frl, File file) throws IOException {
        byte[] buffer = new byte[1024];
        ZipOutputStream zos = null;
        FileInputStream in = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(file));
            for (int i = 0; i < frl.size(); i++) {
                File f = frl.get(i);
                in = new FileInputStream(f);
                zos.putNextEntry(new ZipEntry(f.getName()));
                // Copies in 1 KiB chunks until read returns -1 at end of file.
                for (int readLen; (readLen = in.read(buffer)) > 0;) {
                    zos.write(buffer, 0, readLen);
                }
                zos.closeEntry();
                in.close();
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
            }
            // Closing inside the try lets an error while finishing the archive reach the caller;
            // the close in finally then only covers earlier failures.
            zos.close();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the file at pathOfFile plus suffix; if it does not exist, nothing is written and the
     * response stays empty.
     */
    private void streamDownload(HttpServletResponse resp, String pathOfFile, String suffix, String projectName) {
        InputStream fis = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;
        try {
            pathOfFile += suffix;
            File f = new File(pathOfFile);
            if (f.exists()) {
                fis = new FileInputStream(pathOfFile);
                bis = new BufferedInputStream(fis);
                os = resp.getOutputStream();
                bos = new BufferedOutputStream(os);
                resp.setContentType("application/x-download");
                // The name is URL-encoded as UTF-8, so "A+B.zip" is sent as "A%2BB.zip" and spaces
                // become "+".
                resp.setHeader("Content-disposition", "attachment;filename=" + URLEncoder.encode(projectName + suffix, "UTF-8"));
                int bytesRead = 0;
                byte[] buffer = new byte[8192];
                while ((bytesRead = bis.read(buffer, 0, 8192)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
                bos.flush();
                fis.close();
                bis.close();
                os.close();
                bos.close();
            }
        } catch (IOException e) {
            // Read or write errors are only printed, so doPost does not see a failed download.
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The bytes come from String.getBytes, so they use the platform default charset.
     */
    private void writeJson(FileOutputStream outputStream, String datas) throws IOException {
        JSONArray temp = new JSONArray();
        JSONArray array = (JSONArray) JSONSerializer.toJSON(datas);
        // With grouping kept, the array is written exactly as received; otherwise only the rows
        // below version and project rows are written.
        if (exportGroupBy.equals("true")) {
           outputStream.write(array.toString().getBytes()); 
        } else {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                collectLeafTasks(object, temp);
            }
            outputStream.write(temp.toString().getBytes());
        }
    }

    /**
     * Version and project rows are replaced by their children, searched recursively; any other row
     * is added whole, with its own children nested. A project P holding version V, which holds
     * task T with child S, yields just [T] with S still inside it.
     */
    private void collectLeafTasks(JSONObject object, JSONArray temp) {
        String id = object.getString("Id");
        if (VersionUtils.isVersionId(id) || TaskIdentifiers.isProjectId(id)) {
            JSONArray children = object.getJSONArray("children");
            for (int j = 0; j < children.size(); j++) {
                JSONObject sub = (JSONObject) children.get(j);
                collectLeafTasks(sub, temp);
            }
        } else {
            temp.add(object);
        }
    }

    /**
     * The resource and calendar caches are cleared here because resources belong to one
     * ProjectFile. addDependencies runs after every tree is added, so a predecessor anywhere in
     * the file already has its task.
     */
    private ProjectFile buildProjectFile(String datas) throws IOException, ServletException {
        final JSONArray jsonArray = (JSONArray) JSONSerializer.toJSON(datas);
        // create project file:
        final ProjectFile p = new ProjectFile();
        resourcesByName.clear();
        calendarsByName.clear();
        // set up the task hierarchy:
        p.addDefaultBaseCalendar();
        for (int i = 0; i < jsonArray.size(); i++) {
            addTaskTree(p, (JSONObject) jsonArray.get(i), null);
        }
        // set up task links (dependencies)
        addDependencies(jsonArray);

        return p;
    }

    private void addTaskTree(ProjectFile p, JSONObject object, Task parentTask) {
        Calendar javaStart = null;
        String id = object.getString("Id");
        JSONArray children = object.getJSONArray("children");

        // In flattened mode a prefixed group row produces no task, and its children are added at
        // the top level rather than under any parent.
        if (exportGroupBy.equals("false")) {
            if (TaskIdentifiers.hasAnyPrefix(id)) {
                for (int i = 0; i < children.size(); i++) {
                    addTaskTree(p, (JSONObject) children.get(i), null);
                }
              return;
            }
      }

        // A row reached a second time is ignored, so each Id yields at most one task.
        if (processedIds.contains(id)) {
            return;
        }
        processedIds.add(id);
        Task task = null;
        if (parentTask == null) {
            task = p.addTask();
        } else {
            task = parentTask.addTask();
        }
        tasksById.put(id, task);

        if (roundTrip.equals("true")) {
            task.setText(1, id);
        }
        task.setName(object.getString("Name"));
        int liveDuration = object.optInt("Duration");
        // optInt gives 0 for a missing Duration, so such rows also become milestones.
        if (liveDuration == 0) {
        	task.setMilestone(true);
        }
        // seconds to 8-hour days, rounded to two decimals
        double duration = Math.round(liveDuration / 288.0) / 100.0;
        task.setDuration(Duration.getInstance(duration, TimeUnit.DAYS));
        String start = object.optString("StartDate", "");
        if (!start.equals("")) {
            javaStart = DateUtils.parseCalendar(start, "yyyy-MM-dd'T'HH:mm:ss");
            if (javaStart != null) {
                task.setStart(javaStart.getTime());
            }
        }
        int percentDone = object.optInt("PercentDone");
        // Values are capped at 100, but negative values pass through unchanged.
        if (percentDone >= 100) {
            percentDone = 100;
        }
        task.setPercentageComplete(percentDone);
        String finish = object.optString("EndDate", "");
        Calendar finishCalendar = null;
        if (!finish.equals("")) {
            finishCalendar = DateUtils.parseCalendar(finish, "yyyy-MM-dd'T'HH:mm:ss");
            if (finishCalendar != null) {
                task.setFinish(finishCalendar.getTime());
            }
        }
        String scheduleType = object.optString("Scheduled");
        // Any value other than "Auto", including a missing one, gives a manually scheduled task,
        // and its parsed dates are also recorded as its actual start and finish.
        if (scheduleType.equals("Auto")) {
          task.setTaskMode(TaskMode.AUTO_SCHEDULED);          
        } else {
          task.setTaskMode(TaskMode.MANUALLY_SCHEDULED);      
          if (javaStart != null) {
            task.setActualStart(javaStart.getTime());
          }
          if (finishCalendar != null) {
            task.setActualFinish(finishCalendar.getTime());
          }  
          task.setManualDuration(Duration.getInstance(duration, TimeUnit.DAYS));
        }
        // The assignment is added before the children, so resources are created in tree order.
        addAssignment(p, object, task, finishCalendar);
        for (int i = 0; i < children.size(); i++) {
            addTaskTree(p, (JSONObject) children.get(i), task);
        }
    }

    private void addAssignment(ProjectFile pf, JSONObject object, Task task, Calendar javaEnd) {
        String responsible = object.optString("Responsible", "");
        if (!responsible.equals("")) {
            int duration = object.optInt("Duration");
            int percentDone = object.optInt("PercentDone");
            if (percentDone >= 100) {
                percentDone = 100;
            }
            // Work is split in seconds and then converted to whole minutes by integer division.
            // Duration 28800 with 25% done gives 480 minutes of work, 120 actual and 360
            // remaining.
            int actualWork = duration*percentDone/100;
            int remainWork = duration-actualWork;
            ResourceAssignment ra = task.addResourceAssignment(getOrCreateResource(pf, sanitizeResponsible(responsible)));
            ra.setWork(Duration.getInstance(duration/60, TimeUnit.MINUTES));
            ra.setRemainingWork(Duration.getInstance(remainWork/ 60, TimeUnit.MINUTES));
            ra.setActualWork(Duration.getInstance(actualWork / 60, TimeUnit.MINUTES));
            // The actual finish is set only for a fully complete task with a parsed end date.
            if (percentDone==100 && javaEnd != null) {
            	ra.setActualFinish(javaEnd.getTime());
            }
        }
    }

    /**
     * "-1" becomes an empty name. Otherwise brackets become parentheses and commas become dots, so
     * "A, B [x]" becomes "A. B (x)"; the replacements do not overlap, so map order does not
     * matter.
     */
    private String sanitizeResponsible( String responsible ) {
        if( "-1".equals( responsible ) ) {
            return "";
        }
        Map<String, String> replaceCharacters = new HashMap<String, String>();
        replaceCharacters.put( "[", "(" );
        replaceCharacters.put( "]", ")" );
        replaceCharacters.put( ",", "." );
        for( Map.Entry<String, String> characters : replaceCharacters.entrySet() ) {
            String key = characters.getKey();
            String value = characters.getValue();
            if( responsible.contains( key ) ) {
                responsible = responsible.replace( key, value );
            }
        }
        return responsible;
    }

    /**
     * Walks the same tree as addTaskTree, descending through the children of every row; a link
     * is added only when both ends were exported.
     */
    private void addDependencies(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject object = (JSONObject) jsonArray.get(i);
            String id = object.getString("Id");
            // Version and prefixed rows are never link ends, but their subtrees are still
            // searched.
            if (VersionUtils.isVersionId(id) || TaskIdentifiers.hasAnyPrefix(id)) {
                JSONArray children = object.getJSONArray("children");
                if (children.size() > 0) {
                    addDependencies(children);
                }
            } else {
                if (tasksById.containsKey(id)) {
                    DependencyType[] values = DependencyType.values();
                    for (DependencyType depType : values) {
                        String type = depType.getLabel();
                        // The Id must parse as a long; a non-numeric Id throws
                        // NumberFormatException, which doPost reports as the request's failure.
                        List<Long> predecessors = DependencySchedule.getLinkedTaskIds(Long.parseLong(id), type);
                        for (Long taskId : predecessors) {
                            String predecessorId = taskId.toString();
                            // A label that matches none of the four names below keeps the
                            // finish-to-start default.
                            RelationType relationType = RelationType.FINISH_START;
                            if (type.equals("Start-to-Start Dependency")) {
                                relationType = RelationType.START_START;
                            } else if (type.equals("Start-to-Finish Dependency")) {
                                relationType = RelationType.START_FINISH;
                            } else if (type.equals("Finish-to-Start Dependency")) {
                                relationType = RelationType.FINISH_START;
                            } else if (type.equals("Finish-to-Finish Dependency")) {
                                relationType = RelationType.FINISH_FINISH;
                            }
                            // A link to a task that was not exported in this file is dropped.
                            if (tasksById.containsKey(predecessorId)) {
                                tasksById.get(id).addPredecessor(tasksById.get(predecessorId), relationType, null);
                            }
                        }
                    }
                }
                JSONArray children = object.getJSONArray("children");
                if (children.size() > 0) {
                    addDependencies(children);
                }
            }
        }
    }

    /**
     * One resource per sanitized name, shared by every task assigned to it in this project file.
     */
    private Resource getOrCreateResource(ProjectFile pf, String name) {
        if (resourcesByName.containsKey(name)) {
            return resourcesByName.get(name);
        }
        // The calendar is fetched or built before the resource, so the resource gets a calendar at
        // creation.
        ProjectCalendar calendar = getOrCreateCalendar(pf, name);
        Resource res = pf.addResource();
        res.setName(name);
        res.setResourceCalendar(calendar);
        resourcesByName.put(name, res);
        return res;
    }

    /**
     * Builds one calendar per resource name from the WorkCalendar that the registry loads for that
     * name. Secondary dates become non-working exceptions with no hours, while primary dates
     * become working exceptions with the default morning and afternoon hours.
     */
    private ProjectCalendar getOrCreateCalendar(ProjectFile pf, String resName) {
        if (calendarsByName.containsKey(resName)) {
            return calendarsByName.get(resName);
        }
        WorkCalendar cal = ServiceRegistry.getInstance().getProject(resName).loadCalendar();
        int[] weekendDays = cal.getWeekendDays();
        Date[] secondaryDates = cal.getSecondaryDates();
        Date[] primaryDates = cal.getPrimaryDates();
        ProjectCalendar resCalendar = pf.addDefaultBaseCalendar();
        resCalendar.setName(resName);
        for (Date day : secondaryDates) {
            resCalendar.addCalendarException(day, day);
        }
        for (Date day : primaryDates) {
            ProjectCalendarException addCalendarException = resCalendar.addCalendarException(day, day);
            addCalendarException.addRange(ProjectCalendar.DEFAULT_WORKING_MORNING);
            addCalendarException.addRange(ProjectCalendar.DEFAULT_WORKING_AFTERNOON);
        }
        // The default base calendar's Saturday and Sunday work the default hours too, so that
        // exactly the weekend days below are off.
        for (Day day : new Day[] { Day.SATURDAY, Day.SUNDAY }) {
            resCalendar.setWorkingDay(day, true);
            resCalendar.getCalendarHours(day).addRange(ProjectCalendar.DEFAULT_WORKING_MORNING);
            resCalendar.getCalendarHours(day).addRange(ProjectCalendar.DEFAULT_WORKING_AFTERNOON);
        }
        for (int dayIndex : weekendDays) {
            // Weekend indices are zero-based, while MPXJ days run 1 (Sunday) to 7 (Saturday).
            // Example: {5, 6} turns off Friday and Saturday and leaves Sunday working.
            resCalendar.setWorkingDay(Day.getInstance(dayIndex + 1), false);
        }
        calendarsByName.put(resName, resCalendar);
        return resCalendar;
    }

}
