/*
 * Takes a multipart upload of a Gantt file and imports it into a project. It first collects the
 * form fields into plain strings; repeated version, component and sprint fields are joined with
 * commas. It then builds an importer for the named module and runs the import only when a file and
 * a project id were both sent. Every outcome is printed as an object-literal style text with a
 * success flag and, on failure, an escaped message.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.TextUtils;
import com.obvelin.jira.plugins.GanttImporter;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * File upload: sets the file size limit to 3M, and the size threshold to 4k.
 * 
 */
public class ImportFileServlet extends HttpServlet {
	public void doPost(HttpServletRequest req, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/html");
		// 3 * 1024 * 1024 = 3,145,728 bytes; parseRequest rejects larger requests, which are then
		// handled by the generic catch below.
		long maxSize = 3 * 1024 * 1024;
		PrintWriter out = response.getWriter();

		String projectId;
		String fileName = "";
		InputStream inputStream = null;
		FileItem item = null;

		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Parts larger than 4 * 1024 = 4096 bytes are written to files under the JVM temp
		// directory instead of being held in memory.
		factory.setSizeThreshold(4 * 1024);
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(maxSize);
		String ret = "";
		try {
			String moduleId;
			List items = upload.parseRequest(req);
			projectId = "";
			moduleId = "";
			String taskTypeId = "";
			String componentIds = "";
			String sprintIds = "";
			String subTaskTypeId = "";
			String versionIds = "";
			String labels = "";
			String rootTaskType = "";
			String rootLevel = "";
			boolean ifRoundTrip = false;

			// Fields are read in request order. If the request carries more than one file part,
			// the last one's name and stream are used.
			for (Iterator iter = items.iterator(); iter.hasNext();) {
				item = (FileItem) iter.next();
				if (!item.isFormField()) {
					fileName = item.getName();
					inputStream = item.getInputStream();
				} else {
					if (item.getFieldName().equals("projectId")) {
						projectId = item.getString();
					} else if (item.getFieldName().equals("versionId")) {
						// A repeated field is joined into one list; for example, the values 10 and
						// 11 give "10,11".
						if (versionIds.equals(""))
							versionIds = item.getString();
						else
							versionIds = versionIds + "," + item.getString();
					} else if (item.getFieldName().equals("labels")) {
						labels = item.getString();
					} else if (item.getFieldName().equals("moduleId")) {
						moduleId = item.getString();
					} else if (item.getFieldName().equals("taskTypeId")) {
						taskTypeId = item.getString();
					} else if (item.getFieldName().equals("ifRoundTrip")) {
						try {
							// Boolean.parseBoolean yields true only for "true" (in any case) and
							// false for everything else, including empty text.
							ifRoundTrip = Boolean.parseBoolean(item.getString());
						} catch (Exception e) {
						}
					} else if (item.getFieldName().equals("subTaskTypeId")) {
						subTaskTypeId = item.getString();
					} else if (item.getFieldName().equals("componentId")) {
						if (componentIds.equals(""))
							componentIds = item.getString();
						else
							componentIds = componentIds + ","
									+ item.getString();
					} else if (item.getFieldName().equals("rootTaskType")) {
						rootTaskType = item.getString();
					} else if (item.getFieldName().equals("rootLevel")) {
						rootLevel = item.getString();
					} else if (item.getFieldName().equals("sprintId")) {
						if (sprintIds.equals(""))
							sprintIds = item.getString();
						else
							sprintIds = sprintIds + "," + item.getString();
					}

				}
			}

			// The module is looked up by moduleId even if that field was never sent, in which case
			// the id is "".
			GanttImporter importer = new GanttImporter(PluginContext
					.getInstance().getDataLoader().findModule(moduleId));

			// Without a file, a file name or a project id, ret stays "" and the reply becomes
			// "{success:true, }".
			if (inputStream != null && !fileName.equals("")
					&& !projectId.equals("")) {
				ret = importer.importFile(inputStream, fileName, projectId,
						taskTypeId, subTaskTypeId, versionIds, componentIds,
						sprintIds, labels, rootTaskType, rootLevel,
						ifRoundTrip);
			}
		} catch (PluginException e) {
			e.printStackTrace();
			String message1 = e.getMessage();
			// The message is escaped for JavaScript because it is placed inside single quotes in
			// the reply.
			out.print("{success:false, error: '"
					+ BundleWrapper.escapeJs(message1) + "'}");
			return;
		} catch (FileNotFoundException e) {
			// set translation
			e.printStackTrace();
			String value = e.getMessage();
			// A missing-file error is reported through the localized network settings text, with
			// the original message as its argument.
			value = JiraHelper2.getText("gantt.import.error.internetSetting", value);
			out.print("{success:false, error: '"
					+ BundleWrapper.escapeJs(value) + "'}");
			return;
		} catch (Exception e) {
			// set translation
			e.printStackTrace();
			String value = e.getMessage();
			// A non-empty message is kept and followed by advice about the Create Issue screen; an
			// empty one becomes the localized unknown error.
			if(TextUtils.hasValue(value)){
				value += " It seems there is a screen problem of project configuration in JIRA. " +
				"Please make sure the accessibility of the following fields in Create Issue screen: " +
				"Assignee, Component/s, Due Date, DueTime, Fix Version/s, PercentDone, Time Tracking " +
				"and Reporter.";
				out.print("{success:false, error: '"
						+ BundleWrapper.escapeJs(value) + "'}");
			} else {
				value = JiraHelper2.getText("gantt.import.error.unknown", value);
				out.print("{success:false, error: '"
						+ BundleWrapper.escapeJs(value) + "'}");
				return;
			}
			return;
		}
		// A null result from the importer is reported as the localized unknown error.
		if (ret == null) {
			// set translation
			String value = "";
			ret = JiraHelper2.getText("gantt.import.error.unknown", value);
			out.print("{success:false, error: '"
							+ BundleWrapper.escapeJs(ret) + "'}");
			return;

		}
		// ret is inserted as raw text inside the braces, so it must be key/value text that fits
		// inside the object.
		out.print("{success:true, " + ret + "}");
	}
}
