/*
 * Loads contract files with xml or txt extensions from a contracts folder and hands each file's
 * content to Contracts.create. The backend and contract type are taken from the file's relative
 * path.
 */
package com.rensatec.arch.qe.vbank.contract;

import com.rensatec.arch.qe.vbank.AbstractFileResourceProvider;
import com.rensatec.arch.qe.vbank.fs.watch.WatchRegister;
import com.google.common.collect.Iterables;

import io.netty.buffer.ByteBuf;

import java.nio.file.Path;

import javax.inject.Inject;

public class FileResourceContractsProvider extends AbstractFileResourceProvider{
	
	private static final String CONTRACTS_SUB_FOLDER = "contracts";
	private static final String[] CONTRACTS_EXTENSIONS = {"xml","txt"};
	private final Contracts contracts;
	
	@Inject
	public FileResourceContractsProvider(Contracts contracts) {
		super(CONTRACTS_SUB_FOLDER,CONTRACTS_EXTENSIONS);
		this.contracts=contracts;
	}

	@Override
	protected void handleNew(String namespace, WatchRegister.FileWatch fw, Path relative, ByteBuf content) {
		// Expected layout: <backend>/<type>/<file>
		int pathSize = Iterables.size(relative);
		// The relative path must have exactly three parts: backend, contract type and file name.
		// Other depths are skipped, but the buffer is still released.
		if(pathSize!=3) {
			content.release();
			return;
		}
		String backend = Iterables.get(relative, 0).toString();
		String type = Iterables.get(relative, 1).toString();
		// The buffer is released once create returns, so a parser must read it synchronously or
		// retain it.
		this.contracts.create(namespace,backend,type,content);
		content.release();
	}

}
