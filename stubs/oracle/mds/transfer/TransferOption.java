// Stand-in for an option of a store transfer.
package oracle.mds.transfer;

public interface TransferOption
{
}
