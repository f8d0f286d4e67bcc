/*
 * Runs as the last export step and always accepts the work: it zips the folder at the context's
 * root path into a temporary file named after the document id, then points both rootPath and
 * documentPath at that archive so later readers get a single file.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.contracts.DocumentExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.atlassian.core.util.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class ZipPageStep implements DocumentExportStep<Void, ExportContext> {

	@Override
	@SneakyThrows
	public Void handle(ExportContext context) {
		// With an empty prefix, document id 42 yields a temp file whose name ends in _42.zip.
		Path zipFilePath = Files.createTempFile("", "_"+context.getDocument().getDocumentId()+".zip");
		FileUtils.createZipFile(context.getRootPath().toFile(), zipFilePath.toFile());

		context.setRootPath(zipFilePath);
		context.setDocumentPath(zipFilePath);

		return null;
	}

	@Override
	public boolean canHandle() {
		return true;
	}

}
