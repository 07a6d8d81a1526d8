/*
 * Turns JSON task trees posted by the client into schedule files, one per project, then zips them
 * and streams the zip back as a download. doPost writes each project into a fresh temp directory.
 * The gcp format is written as raw JSON, and every other supported format goes through an MPXJ
 * writer fed by buildProjectFile. buildProjectFile walks the tree with addTaskTree, which fills
 * tasksById and creates resources and calendars on demand, and then addPredecessors links the
 * tasks. The per-export maps and flags live in instance fields, so doPost is synchronized and
 * clears them first, and stale zips from earlier requests are purged at the end.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.greenhopper.CalendarUtil;
import com.obvelin.jira.greenhopper.DependencyLinks;
import com.obvelin.jira.greenhopper.IdUtils;
import com.obvelin.jira.greenhopper.TaskIds;
import com.obvelin.jira.model.DependencyType;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginException;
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
	/**
	 * Index of the custom text field that holds the source Id when round-trip export is requested.
	 */
	private static final int UNIT = 1;

	private static final String ZIP_SUFFIX = ".zip";

	/**
	 * Per-request caches, cleared at the start of doPost, keyed by sanitized responsible name, so
	 * each name becomes one resource and one calendar shared by all its assignments.
	 */
	Map<String, Resource> resourcesByName = new HashMap<String, Resource>();
	Map<String, ProjectCalendar> calendarsByName = new HashMap<String, ProjectCalendar>();
	/**
	 * Maps each exported row's JSON Id to its MPXJ task; addTaskTree fills it and addPredecessors
	 * reads it, so links only join tasks that were actually exported.
	 */
	Map<String, Task> tasksById = new HashMap<String, Task>();
	/**
	 * Ids already placed in the project; a repeated Id later in the tree is skipped, so its first
	 * occurrence wins.
	 */
	Set<String> visitedIds = new HashSet<String>();
	/**
	 * Request flags compared against the literal strings "true" and "false"; a missing parameter
	 * becomes "", which matches neither.
	 */
	String exportGroupBy = "";
	String roundTrip = "";

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse rep)
			throws IOException, ServletException {
		doPost(req, rep);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse rep)
			throws IOException, ServletException {
		// These caches are instance state shared across requests, so they must be emptied before
		// each export; synchronized keeps another request from clearing them mid-export.
		resourcesByName.clear();
		calendarsByName.clear();
		tasksById.clear();
		visitedIds.clear();
		rep.setHeader("Pragma", "no-cache");
		rep.setHeader("Cache-Control", "no-cache");
		rep.setDateHeader("Expires", 0);

		List files = new ArrayList();
		Set<String> usedPaths = new HashSet<String>();
		String tempPrefix = "jgcp";

		// createTempDirectory gives a directory named jgcp<random>-<millis>; the zip is later
		// written beside it as the same path plus .zip, which is the name purgeOldExports parses.
		File temp = createTempDirectory(tempPrefix);
		String path = temp.getAbsolutePath();
		String outFileName = null;

		String formatType = req.getParameter("formatType");
		exportGroupBy = req.getParameter("ifExportGroupBy") != null ? req.getParameter("ifExportGroupBy") : "";
		roundTrip = req.getParameter("ifRoundTrip") != null ? req.getParameter("ifRoundTrip") : "";
		String projectDatas = req.getParameter("projectDatas");
		// projectDatas must be a JSON array of objects carrying name and datas, where datas is
		// itself a JSON task-array string.
		JSONArray projects = (JSONArray) JSONSerializer.toJSON(projectDatas);

		Iterator itProjects = projects.iterator();
		while (itProjects.hasNext()) {
			JSONObject projectData = (JSONObject) itProjects.next();
			String name = projectData.getString("name");
			String datas = (String) projectData.getString("datas");
			Object writer = null;
			FileOutputStream fos = null;

			String outFileName2 = path + File.separator + name;
			// A name that resolves outside the temp directory, such as one containing ../, is
			// skipped entirely and does not join the download name.
			if (!isInsideDirectory(temp, new File(outFileName2))) {
				continue;
			}
			// usedPaths holds lowercased paths, so names differing only by case get a numeric
			// suffix: Plan then plan gives plan(2), and a third gives plan(3), keeping zip entry
			// names distinct.
			for (int n = 2; !usedPaths.add(outFileName2.toLowerCase()); n++) {
				outFileName2 = path + File.separator + name + "(" + n + ")";
			}

			// The download name joins accepted project names with +, so A and B give A+B, which
			// sendZipDownload URL-encodes.
			if (outFileName == null) {
				outFileName = name;
			} else
				outFileName += "+" + name;

			String fileSuffix = "";
			try {
				// Each supported format sets the suffix, opens the output file and registers it
				// for zipping; when the zip is sent, sendZipDownload replaces the content type set
				// here.
				if ("mpx".equals(formatType)) {
					fileSuffix = ".mpx";
					rep.setContentType("application/x-project");
					writer = new MPXWriter();
					fos = new FileOutputStream(outFileName2 + fileSuffix);
					files.add(new File(outFileName2 + fileSuffix));
				} else if ("planner".equals(formatType)) {
					fileSuffix = ".planner";
					rep.setContentType("application/x-planner");
					writer = new PlannerWriter();
					fos = new FileOutputStream(outFileName2 + fileSuffix);
					files.add(new File(outFileName2 + fileSuffix));
				} else if ("mspid".equals(formatType)) {
					fileSuffix = ".xml";
					rep.setContentType("text/xml");
					writer = new MSPDIWriter();
					fos = new FileOutputStream(outFileName2 + fileSuffix);
					files.add(new File(outFileName2 + fileSuffix));
				} else if ("pm".equals(formatType)) {
					fileSuffix = ".pm";
					rep.setContentType("application/x-primavera");
					writer = new PrimaveraPMFileWriter();
					fos = new FileOutputStream(outFileName2 + fileSuffix);
					files.add(new File(outFileName2 + fileSuffix));
				} else if ("mpp".equals(formatType)) {
					// These formats, and any unknown formatType, throw, and the catch below wraps
					// that in a ServletException, aborting the whole request.
					throw new PluginException("Not supported");
				} else if ("mpd".equals(formatType)) {
					throw new PluginException("Not supported");
				} else if ("xer".equals(formatType)) {
					throw new PluginException("Not supported");
				} else if (formatType.equals("gcp")) {
					fileSuffix = ".gcp";
					fos = new FileOutputStream(outFileName2 + fileSuffix);
					files.add(new File(outFileName2 + fileSuffix));

					writeTasksJson(fos, datas);
					continue;
				} else {
					throw new PluginException("Not supported");
				}

				// buildProjectFile converts the datas string into an MPXJ ProjectFile, which the
				// format's writer serializes into fos.
				rep.setHeader("Content-Disposition", "attachment; filename="
						+ name + fileSuffix);
				((AbstractProjectWriter) writer).write(buildProjectFile(datas),
						fos);

			} catch (Exception e) {
				throw new ServletException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// outFileName stays null when no project was accepted, and then nothing is zipped or sent.
		if (outFileName != null) {
			zipFiles(files, new File(path + ".zip"));
			sendZipDownload(rep, path, ".zip", outFileName);
		}
		// zipFiles already deletes each file once it is added; deleting a file that no longer
		// exists just returns false.
		for (Object leftover : files) {
			((File) leftover).delete();
		}
		// File.delete removes the directory only once it is empty; the zip beside it is not
		// deleted here and is left for a later purge.
		temp.delete();

		// Runs after this request's zip exists, but that zip carries a fresh stamp and so
		// survives; only older ones are removed.
		purgeOldExports(temp.getParentFile(), tempPrefix);
	}

	/**
	 * Remove export files older than 10 minutes in the temp folder
	 */
	private static void purgeOldExports(File tempFolder, String tempPrefix) {
		final long EXPIRED_AGE = 1000L * 60 * 10;
		long now = System.currentTimeMillis();
		for (File file : tempFolder.listFiles()) {
			String name = file.getName();
			if (!name.startsWith(tempPrefix)) {
				continue;
			}
			if (!name.endsWith(ZIP_SUFFIX)) {
				continue;
			}
			// For jgcp42-5000.zip, rest is 42-5000 and the stamp after the first dash is 5000;
			// with now at 700000 the age is 695000, over the limit, so the file is deleted.
			String rest = name.substring(tempPrefix.length(), name.length()
					- ZIP_SUFFIX.length());
			int dash = rest.indexOf('-');
			if (dash < 0) {
				continue;
			}
			// A non-numeric stamp throws NumberFormatException, which is printed, and the file is
			// kept.
			try {
				long stamp = Long.valueOf(rest.substring(dash + 1));
				if ((now - stamp) > EXPIRED_AGE) {
					file.delete();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		// Appending the separator keeps a sibling such as jgcp1x from passing as inside jgcp1;
		// canonical paths resolve .. before the comparison.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public static File createTempDirectory(String tag) throws IOException {
		// createTempFile reserves a unique name as an empty file, which is then deleted and
		// recreated as a directory under the same name; either step failing raises IOException.
		File temp = File.createTempFile(tag, "-"
				+ Long.toString(System.currentTimeMillis()));
		if (!(temp.delete())) {
			throw new IOException("Could not delete temp file: "
					+ temp.getAbsolutePath());
		}
		if (!(temp.mkdir())) {
			throw new IOException("Could not create temp directory: "
					+ temp.getAbsolutePath());
		}
		return (temp);
	}

	/**
	 * Copies each file into a zip entry named by its bare file name, then deletes the source; an
	 * IOException becomes a RuntimeException, which doPost does not catch.
	 */
	private void zipFiles(List<File> files, File zipFile) {
		byte[] buf = new byte[1024];

		ZipOutputStream zipOutputStream = null;
		FileInputStream inputStream = null;
		try {
			zipOutputStream = new ZipOutputStream(
					new FileOutputStream(zipFile));
			for (int i = 0; i < files.size(); i++) {
				File file = (File) files.get(i);
				inputStream = new FileInputStream(file);

				zipOutputStream.putNextEntry(new ZipEntry(file.getName()));

				int len;
				while ((len = inputStream.read(buf)) > 0) {
					zipOutputStream.write(buf, 0, len);
				}

				zipOutputStream.closeEntry();
				inputStream.close();

				if (file.exists() && file.isFile()) {
					file.delete();
				}
			}

			zipOutputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Streams path plus extension to the response in 8192-byte chunks under a download content
	 * type and a URL-encoded attachment name, and does nothing if the file is absent; an
	 * IOException is printed, not thrown.
	 */
	private void sendZipDownload(HttpServletResponse response, String path,
			String extension, String outFileName) {
		InputStream in = null;
		BufferedInputStream buf = null;
		OutputStream out = null;
		BufferedOutputStream bos = null;

		try {
			path = path + extension;

			File file = new File(path);
			if (file.exists()) {
				in = new FileInputStream(path);
				buf = new BufferedInputStream(in);

				out = response.getOutputStream();
				bos = new BufferedOutputStream(out);

				response.setContentType("application/x-download");
				response.setHeader("Content-disposition", "attachment;filename="
						+ URLEncoder.encode(outFileName + extension, "UTF-8"));

				int readBytes = 0;
				byte[] buffer = new byte[8192];

				while ((readBytes = buf.read(buffer, 0, 8192)) != -1) {
					bos.write(buffer, 0, readBytes);
				}
				bos.flush();

				in.close();
				buf.close();
				out.close();
				bos.close();

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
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
	 * With grouping kept, the array is written as is; otherwise group and placeholder rows are
	 * flattened away. The bytes use the platform default charset.
	 */
	private void writeTasksJson(FileOutputStream fos, String data)
			throws IOException {

		JSONArray newTaskJSONArray = new JSONArray();
		JSONArray tasks = (JSONArray) JSONSerializer.toJSON(data);

		if (exportGroupBy.equals("true")) {
			fos.write(tasks.toString().getBytes());
		} else {
			for (int i = 0; i < tasks.size(); i++) {
				JSONObject task = (JSONObject) tasks.get(i);
				collectLeafTasks(task, newTaskJSONArray);

			}
			fos.write(newTaskJSONArray.toString().getBytes());
		}
	}

	/**
	 * Adds a row whole, children included, unless its Id is a group or placeholder, in which case
	 * it recurses into the children instead; a group G holding A and placeholder P with child B
	 * yields A, B.
	 */
	private void collectLeafTasks(JSONObject task, JSONArray result) {
		String id = (String) task.getString("Id");

		if (!(TaskIds.isGroupId(id) || IdUtils.isPlaceholderId(id))) {
			result.add(task);
		} else {
			JSONArray children = task.getJSONArray("children");
			for (int i = 0; i < children.size(); i++) {
				JSONObject childTask = (JSONObject) children.get(i);
				collectLeafTasks(childTask, result);
			}
		}
	}

	/**
	 * All tasks are created before addPredecessors runs, so both ends of every link are already in
	 * tasksById whatever their order in the tree.
	 */
	private ProjectFile buildProjectFile(String data) throws IOException,
			ServletException {
		JSONArray tasks = (JSONArray) JSONSerializer.toJSON(data);
		ProjectFile project = new ProjectFile();
		project.addDefaultBaseCalendar();

		for (int i = 0; i < tasks.size(); i++) {
			JSONObject task = (JSONObject) tasks.get(i);
			addTaskTree(project, task, null);
		}

		addPredecessors(tasks);
		return project;

	}

	/**
	 * Creates one MPXJ task under parent, or at top level when parent is null, fills its fields,
	 * assigns its responsible person and recurses into its children.
	 */
	private void addTaskTree(ProjectFile project, JSONObject task, Task parent) {
		String id = task.getString("Id");
		JSONArray children = task.getJSONArray("children");
		// With grouping off, a summary row gets no task of its own and its children are promoted
		// to the top level.
		if (exportGroupBy.equals("false") && IdUtils.isSummaryId(id)) {
			for (int i = 0; i < children.size(); i++) {
				JSONObject childTask = (JSONObject) children.get(i);
				addTaskTree(project, childTask, null);
			}
			return;
		}
		if (visitedIds.contains(id))
			return;
		visitedIds.add(id);

		Task theTask;
		if (parent == null) {
			theTask = project.addTask();
		} else {
			theTask = parent.addTask();
		}

		tasksById.put(id, theTask);

		if (roundTrip.equals("true")) {
			theTask.setText(UNIT, id);
		}

		theTask.setName(task.getString("Name"));

		// optInt yields 0 when Duration is absent, so such rows also become milestones.
		int duration = task.optInt("Duration");
		if (duration == 0)
			theTask.setMilestone(true);

		// Rounds to hundredths of a day: 28800 gives round(100)/100 = 1.00 day, and 14400 gives
		// 0.5.
		double minutes = Math.round(duration / 288.0);
		minutes = minutes / 100;

		theTask.setDuration(Duration.getInstance(minutes, TimeUnit.DAYS));

		Calendar calendarStart = null;
		String start = task.optString("StartDate", "");
		if (!start.equals("")) {
			calendarStart = CalendarUtil.parseCalendar(start,
					"yyyy-MM-dd'T'HH:mm:ss");
			if (calendarStart != null)
				theTask.setStart(calendarStart.getTime());
		}

		int progress = task.optInt("PercentDone");
		if (progress > 100) {
			progress = 100;
		}
		theTask.setPercentageComplete(progress);

		Calendar calendarFinish = null;
		String end = task.optString("EndDate", "");
		if (!end.equals("")) {
			calendarFinish = CalendarUtil.parseCalendar(end,
					"yyyy-MM-dd'T'HH:mm:ss");
			if (calendarFinish != null)
				theTask.setFinish(calendarFinish.getTime());
		}

		// Anything other than Auto, a missing value included, is scheduled manually, which also
		// copies the dates into actual start and finish and the duration into manual duration.
		String scheduled = task.optString("Scheduled");
		if (scheduled.equals("Auto")) {
			theTask.setTaskMode(TaskMode.AUTO_SCHEDULED);
		} else {
			theTask.setTaskMode(TaskMode.MANUALLY_SCHEDULED);

			if (calendarStart != null)
				theTask.setActualStart(calendarStart.getTime());
			if (calendarFinish != null)
				theTask.setActualFinish(calendarFinish.getTime());

			theTask.setManualDuration(Duration.getInstance(minutes,
					TimeUnit.DAYS));
		}

		assignResponsible(project, task, theTask, calendarFinish);

		for (int i = 0; i < children.size(); i++) {
			JSONObject childTask = (JSONObject) children.get(i);
			addTaskTree(project, childTask, theTask);

		}
	}

	/**
	 * Splits Duration into actual and remaining work by PercentDone and converts each to minutes
	 * by dividing by 60.
	 */
	private void assignResponsible(ProjectFile project, JSONObject task,
			Task theTask, Calendar calendarFinish) {
		String responsible = task.optString("Responsible", "");
		if (responsible.equals(""))
			return;

		int duration = task.optInt("Duration");
		int progress = task.optInt("PercentDone");
		if (progress > 100) {
			progress = 100;
		}

		// Duration 28800 at 50 percent gives actual 14400 and remaining 14400, written as 480, 240
		// and 240 minutes; integer division drops any remainder.
		int actualWork = duration * progress / 100;
		int remainWork = duration - actualWork;

		final Resource resource = getOrCreateResource(project,
				sanitizeResourceName(responsible));
		ResourceAssignment assignment = theTask.addResourceAssignment(resource);

		assignment.setWork(Duration.getInstance(duration / 60, TimeUnit.MINUTES));
		assignment.setRemainingWork(Duration.getInstance(remainWork / 60,
				TimeUnit.MINUTES));
		assignment.setActualWork(Duration.getInstance(actualWork / 60,
				TimeUnit.MINUTES));

		// Only a fully complete assignment gets an actual finish, and only when EndDate parsed.
		if (progress == 100 && calendarFinish != null) {
			assignment.setActualFinish(calendarFinish.getTime());
		}
	}

	/**
	 * "-1" maps to an empty name, which still yields a resource; otherwise brackets become
	 * parentheses and commas become periods, so [a,b] gives (a.b).
	 */
	private String sanitizeResourceName(String responsible) {
		if ("-1".equals(responsible))
			return "";

		Map<String, String> replacementMap = new HashMap<String, String>();
		replacementMap.put("[", "(");
		replacementMap.put("]", ")");
		replacementMap.put(",", ".");

		String sanitized = responsible;
		for (Map.Entry<String, String> entry : replacementMap.entrySet()) {
			String replaceFrom = entry.getKey();
			String replaceTo = entry.getValue();
			if (responsible.contains(replaceFrom)) {
				sanitized = sanitized.replace(replaceFrom, replaceTo);
			}
		}

		return sanitized;
	}

	/**
	 * For each exportable row, asks DependencyLinks for the predecessor ids of every
	 * DependencyType and links those that were also exported; children are always visited. succId
	 * must parse as a long, or new Long throws and the export fails.
	 */
	private void addPredecessors(JSONArray tasks) {
		for (int i = 0; i < tasks.size(); i++) {
			JSONObject task = (JSONObject) tasks.get(i);
			String succId = task.getString("Id");
			if (!(TaskIds.isGroupId(succId) || IdUtils
					.isPlaceholderId(succId))) {
				if (tasksById.containsKey(succId)) {
					DependencyType[] types = DependencyType.values();
					for (DependencyType type : types) {

						String typeString = type.getLabel();
						Set<Long> predIds = DependencyLinks.getDependentIds(
								new Long(succId), typeString);
						for (Long predId : predIds) {
							String preId = predId.toString();

							// Labels other than the four listed fall back to finish-to-start.
							RelationType relationType = RelationType.FINISH_START;
							if (typeString.equals("Start-to-Start Dependency")) {
								relationType = RelationType.START_START;
							} else if (typeString
									.equals("Start-to-Finish Dependency")) {
								relationType = RelationType.START_FINISH;
							} else if (typeString
									.equals("Finish-to-Start Dependency")) {
								relationType = RelationType.FINISH_START;
							} else if (typeString
									.equals("Finish-to-Finish Dependency")) {
								relationType = RelationType.FINISH_FINISH;
							}

							if (tasksById.containsKey(preId)) {
								Task targetTask = tasksById.get(succId);
								targetTask.addPredecessor(
										tasksById.get(preId), relationType,
										null);
							}

						}
					}
				}
				JSONArray children = task.getJSONArray("children");
				if (children.size() > 0) {
					addPredecessors(children);
				}
			} else {

				JSONArray children = task.getJSONArray("children");
				if (children.size() > 0) {
					addPredecessors(children);
				}
			}
		}

	}

	/**
	 * Caches by name, so each responsible person yields one resource, whose calendar comes from
	 * getOrCreateCalendar with the same name.
	 */
	private Resource getOrCreateResource(final ProjectFile project,
			final String name) {
		if (resourcesByName.containsKey(name)) {
			return resourcesByName.get(name);
		}

		final ProjectCalendar calendar = getOrCreateCalendar(project, name);
		final Resource resource = project.addResource();
		resource.setName(name);
		resource.setResourceCalendar(calendar);
		resourcesByName.put(name, resource);

		return resource;
	}

	private ProjectCalendar getOrCreateCalendar(final ProjectFile project,
			final String name) {
		if (calendarsByName.containsKey(name)) {
			return calendarsByName.get(name);
		}

		// The calendar's weekends and date exceptions come from the work calendar that
		// PluginContext returns for this name.
		final WorkCalendar gantt = PluginContext.getInstance()
				.getGantt(name).getWorkCalendar();

		final int[] weekEnds = gantt.getWeekEnds();
		final Date[] excludeDate = gantt.getExcludedDates();
		final Date[] includeDate = gantt.getIncludedDates();

		final ProjectCalendar calendar = project.addDefaultBaseCalendar();
		calendar.setName(name);

		// An exception with no ranges marks that day as non-working.
		for (Date date : excludeDate) {
			calendar.addCalendarException(date, date);
		}

		// Included dates become working days with the default morning and afternoon ranges.
		for (Date date : includeDate) {
			ProjectCalendarException exception = calendar.addCalendarException(
					date, date);
			exception.addRange(ProjectCalendar.DEFAULT_WORKING_MORNING);
			exception.addRange(ProjectCalendar.DEFAULT_WORKING_AFTERNOON);
		}

		// MPXJ numbers days from 1 for Sunday, so weekend index 0 maps to Sunday and 6 maps to
		// Saturday.
		for (int i : weekEnds) {
			calendar.setWorkingDay(Day.getInstance(i + 1), false);
		}

		calendarsByName.put(name, calendar);
		return calendar;
	}

}
