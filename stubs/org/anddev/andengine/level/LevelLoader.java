// Stand-in for AndEngine GLES1 (not its source): parses a level XML asset with SAX and hands each start tag to its registered loader.
package org.anddev.andengine.level;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import android.content.Context;

public class LevelLoader {
	private String mAssetBasePath = "";
	private final HashMap<String, IEntityLoader> mEntityLoaders = new HashMap<String, IEntityLoader>();

	public LevelLoader() {
	}

	/**
	 * This stub stores any path as given, while AndEngine's setAssetBasePath throws
	 * IllegalStateException unless the path is empty or ends with '/'.
	 */
	public void setAssetBasePath(final String pAssetBasePath) {
		this.mAssetBasePath = pAssetBasePath;
	}

	public void registerEntityLoader(final String pEntityName, final IEntityLoader pEntityLoader) {
		this.mEntityLoaders.put(pEntityName, pEntityLoader);
	}

	public void registerEntityLoader(final String[] pEntityNames, final IEntityLoader pEntityLoader) {
		for (final String entityName : pEntityNames) {
			this.mEntityLoaders.put(entityName, pEntityLoader);
		}
	}

	/** A missing asset or unreadable XML is an IOException; a start tag without a loader is an IllegalArgumentException. */
	public void loadLevelFromAsset(final Context pContext, final String pAssetPath) throws IOException {
		final InputStream in = pContext.getAssets().open(this.mAssetBasePath + pAssetPath);
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, new DefaultHandler() {
				@Override
				public void startElement(final String pUri, final String pLocalName, final String pQualifiedName, final Attributes pAttributes) {
					final IEntityLoader entityLoader = LevelLoader.this.mEntityLoaders.get(pLocalName);
					if (entityLoader == null) {
						throw new IllegalArgumentException("Unexpected tag: '" + pLocalName + "'.");
					}
					entityLoader.onLoadEntity(pLocalName, pAttributes);
				}
			});
		} catch (final SAXException e) {
			throw new IOException(e);
		} catch (final ParserConfigurationException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public static interface IEntityLoader {
		public void onLoadEntity(final String pEntityName, final Attributes pAttributes);
	}
}
