// Stand-in for the store's persistence context.
package oracle.mds.persistence;

public class PContext
{
}
