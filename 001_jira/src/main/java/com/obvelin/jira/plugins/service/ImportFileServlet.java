/*
 * Accepts a multipart upload of a project file plus form fields, hands them to ProjectImporter and
 * writes a JavaScript-object-style string with a success flag. Form fields are collected first,
 * then the importer is built for the chosen module. Import runs only when a file, its name and a
 * project id are all present. Each failure path prints an error object and returns, so one object
 * is written per request.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.core.ErrorResponses;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.plugins.PluginException;
import com.obvelin.jira.plugins.ProjectImporter;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportFileServlet extends HttpServlet {

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		
		resp.setContentType("text/html");
		// Limits the whole request to 3 MiB (3 × 1024 × 1024 = 3,145,728 bytes). A larger request
		// makes parseRequest throw, which reaches the general Exception handler below.
		long maxSize = 1024 * 1024 * 3;
		PrintWriter writer = resp.getWriter();
		
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Items up to 4 KiB stay in memory, and larger ones are written to the JVM temporary
		// directory.
		factory.setSizeThreshold(4 * 1024);
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
		
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(maxSize);
		// Stays empty when no import runs, which then yields success:true with nothing after the
		// comma.
		String gpj = "";
		String fileName = "";
		InputStream fileInput = null;
		try {
			@SuppressWarnings("unchecked")
			List<FileItem> items = upload.parseRequest(req);
			
			String projectId = "";
			String moduleId = "";
			String taskTypeId = "";
			String componentId = "";
			String sprintId = "";
			String subTaskTypeId = "";
			String versionId ="";
			String labels = "";
			String rootTaskType = "";
			String rootLevel = "";
			boolean ifRoundTrip = false;
			
			// Fields may arrive in any order, and for single-valued fields a later occurrence
			// overwrites an earlier one.
			for (FileItem item : items) {
				if (item.isFormField()) {
					if (item.getFieldName().equals("projectId")) {
						projectId = item.getString();
					} else if (item.getFieldName().equals("versionId")) {
						// Repeated versionId fields are joined with commas, so values 10 and 11
						// give "10,11". componentId and sprintId follow the same rule.
						if (versionId.equals("")) {
							versionId = item.getString();
						} else {
							versionId += "," + item.getString();
						}
					} else if (item.getFieldName().equals("labels")) {
						labels = item.getString();
					} else if (item.getFieldName().equals("moduleId")) {
						moduleId = item.getString();
					} else if (item.getFieldName().equals("taskTypeId")) {
						taskTypeId = item.getString();
					}else if (item.getFieldName().equals("ifRoundTrip")) {
						try{
							// Boolean.parseBoolean yields true only for "true" in any letter case;
							// any other text, or a null value, gives false.
							ifRoundTrip = Boolean.parseBoolean(item.getString());
						}catch (Exception e) {
						}
					} else if (item.getFieldName().equals("subTaskTypeId")) {
						subTaskTypeId = item.getString();
					}else if (item.getFieldName().equals("componentId")) {
						if (componentId.equals("")) {
							componentId = item.getString();
						} else {
							componentId += "," + item.getString();
						}
					}else if (item.getFieldName().equals("rootTaskType")) {
						rootTaskType = item.getString();
					}else if (item.getFieldName().equals("rootLevel")) {
						rootLevel = item.getString();
					}
					else if (item.getFieldName().equals("sprintId")) {
						if (sprintId.equals("")) {
							sprintId = item.getString();
						} else {
							sprintId += "," + item.getString();
						}
					}
				} else {
					// Only one file is kept: if several file parts are sent, the last one's name
					// and stream are used.
					fileName = item.getName();
					fileInput = item.getInputStream();
				}
			}
			// The module is looked up by moduleId even when no import will run, and an empty
			// moduleId is passed through as it is.
			ProjectImporter importer = new ProjectImporter(ServiceRegistry.getInstance().getPlanModel().getModule(moduleId));
			// Import is skipped without an error when the file, the file name or the project id is
			// missing.
			if (fileInput != null && !fileName.equals("") && !projectId.equals("")) {
				gpj = importer.importProject(fileInput, fileName, projectId, taskTypeId, subTaskTypeId, versionId, componentId, sprintId, labels, rootTaskType, rootLevel, ifRoundTrip);
			}

		} catch(PluginException exception) {
			exception.printStackTrace();
			String msg = exception.getMessage();
			writer.print("{success:false, error: '" + GanttJson.escapeJs(msg) + "'}");
			return;
		} catch(FileNotFoundException exception) {
			exception.printStackTrace();
			String msg = exception.getMessage();
			writer.print("{success:false, error: '" + GanttJson.escapeJs(JiraHelper2.getTextWithArgs("gantt.import.error.internetSetting", msg)) + "'}");
			return;
		} catch(Exception exception) {
			exception.printStackTrace();
			String msg = exception.getMessage();
			// Errors classified as screen problems get an English hint listing the fields the
			// Create Issue screen must expose. All other errors use the localized unknown-error
			// text.
			if (ErrorResponses.isScreenProblem(msg)) {
				msg += " It seems there is a screen problem of project configuration in JIRA."
					+ " Please make sure the accessibility of the following fields in Create Issue screen: Assignee, Component/s, Due Date, DueTime, Fix Version/s, PercentDone, Time Tracking and Reporter.";
					writer.print("{success:false, error: '" + GanttJson.escapeJs(msg) + "'}");
			} else {
				writer.print("{success:false, error: '" + GanttJson.escapeJs(JiraHelper2.getTextWithArgs("gantt.import.error.unknown", msg)) + "'}");
			}
			return;
		}
		
		// A null import result is reported as an unknown error with an empty project name
		// argument. Any non-null result is spliced unquoted after success:true, so it must already
		// be valid object members.
		if (gpj == null) {
			String projectName = "";
			writer.print("{success:false, error: '" + GanttJson.escapeJs(JiraHelper2.getTextWithArgs("gantt.import.error.unknown", projectName)) + "'}");
		} else 
		writer.print("{success:true, " + gpj + "}");
	}
}
