package oracle.adfmf.repository;

import java.util.Collection;
import java.util.Iterator;

import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.metadata.ContentMetadata;

/**
 * A read-only point-in-time collection of the files that represent the content
 * of a content repository. Catalogs are built by the content repository
 * provider as content is published or updated.
 * 
 * @see ContentRepositoryProvider#createContentRepository
 * @see MobileProject
 */
public abstract class Catalog
  implements Iterable<Reference> {

  /**
   * Returns the version label of this catalog. The version label is set by
   * writing the version label info to a content repository. Version labels are
   * considered immutable once created.
   * 
   * @return the version label of this catalog
   */
  abstract public String getVersionLabel();

  /**
   * Returns the mobile application version that this catalog targets
   * 
   * @return the mobile application version that this catalog targets
   */
  abstract public String getApplicationVersion();

  /**
   * Returns the customization version that the catalog targets
   * 
   * @return the customization version that the catalog targets
   */
  abstract public String getCustomizationVersion();

  /**
   * Returns the description of this catalog as specified in the version label
   * info
   * 
   * @return the description of this catalog as specified in the version label
   *         info
   */
  abstract public String getDescription();

  /**
   * Returns the timestamp in milliseconds from epoch at which this catalog was
   * created.
   * 
   * @return the timestamp when this catalog was created
   */
  abstract public long getTimestamp();

  /**
   * Returns the collection of references known by this catalog.
   * 
   * @return the collection of references known by this catalog
   */
  abstract public Collection<Reference> getReferences();

  /**
   * Returns a reference object that can later be used to read the contents of
   * the file in the content repository of this catalog. Content in the content
   * repository can be overlaid and the contents returned by the reference is
   * only valid for this catalog. If the specified resource is from a library
   * definition file then the returned reference will resolve to the content of
   * the resulting definition.
   * 
   * @param path the resource path
   * @return the read-only reference for the resource
   */
  abstract public Reference getReference(final String path);

  /**
   * Returns a reference object that can later be used to read the contents of
   * the file in the content repository of this catalog. Content in the content
   * repository can be overlaid and the contents returned by the reference is
   * only valid for this catalog. If the specified resource is from a library
   * definition file then the returned reference will resolve to the content of
   * the resulting definition.
   * 
   * @param path the resource path
   * @param timestamp if this value is different from the timestamp of the
   *          content of the reference, then this method will return
   *          {@code null}
   * @return the read-only reference for the resource
   */
  abstract public Reference getReference(final String path, final long timestamp);

  /**
   * Returns an {@code Iterator} over the collection of references known by this
   * catalog. Same as invoking {@code getReferences().iterator()}
   * 
   * @return the {@code Iterator} over the collection of references known by
   *         this catalog
   */
  @Override
  final public Iterator<Reference> iterator() {
    // Each call asks the subclass for the collection again, so iteration reflects whatever
    // getReferences returns at that moment. The method is final so iterating and getReferences can
    // never disagree.
    return getReferences().iterator();
  }

  /**
   * Given a version label, return all the repository resources that have
   * changed relative to the catalog for that version label.
   * 
   * @param versionLabel the version label of the catalog you are interested in
   * @throws CatalogNotFoundException if the version label specified could not be
   *           found
   * @return the collection of references that have changed in this catalog
   */
  abstract public Collection<Reference> getChangedReferences(final String versionLabel) throws CatalogNotFoundException;

  /**
   * Returns the count of references in this catalog
   * 
   * @return the count of references in this catalog
   */
  final public int size() {
    // Final for the same reason as iterator: the count always comes from getReferences, so a
    // subclass cannot report a size that differs from what iteration yields.
    return this.getReferences().size();
  }

  /**
   * Returns the catalog metadata.
   * 
   * @return the catalog metadata
   */
  abstract public ContentMetadata getMetadata();
}
