package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;

import java.util.Arrays;
import java.util.Comparator;

/**
 * ViewModel data object which represents <code>VmfsDatastoreOption[]</code> for action execution
 */
public class VmfsDatastoreOptionData {
	// array of available datastore options
	public VmfsDatastoreOptionItem[] optionItems;
	public DiskPartitionInfo partitionInfo;
	// available BlockSize options
	public VmfsBlockSizeOptionItem[] blockSizeOptions;

	/**
	 * Construct <code>{@link VmfsDatastoreOptionData}</code> from
	 * the given datastore options and <code>{@link #partitionInfo}</code>
	 *
	 * @param opts
	 *           The <code>{@link VmfsDatastoreOption}[]</code> which are coming from host
	 * @param partitionInfo
	 *           The <code>{@link DiskPartitionInfo}</code> from corresponding disk
	 * @return <code>{@link VmfsDatastoreOptionData}</code> data object
	 */
	public static VmfsDatastoreOptionData newInstance(VmfsDatastoreOption[] opts,
			DiskPartitionInfo partitionInfo) {
		// Null opts yields an empty option array. Arrays.sort on objects is stable, so options
		// with equal priority keep the host's order.
		VmfsDatastoreOptionData data = new VmfsDatastoreOptionData();
		VmfsDatastoreOptionItem[] options;
		if (opts != null) {
			options = new VmfsDatastoreOptionItem[opts.length];
			for (int i = 0; i < opts.length; i++) {
				options[i] = VmfsDatastoreOptionItem.newInstance(opts[i], partitionInfo);
			}
			// sort the options by priority
			Arrays.sort(options, COMPARATOR);
		} else {
			options = new VmfsDatastoreOptionItem[0];
		}

		data.optionItems = options;
		data.partitionInfo = partitionInfo;
		return data;
	}

	// comparator for VmfsDatastoreOptionItem based on the priority of the option
	private static final Comparator<VmfsDatastoreOptionItem> COMPARATOR = new Comparator<VmfsDatastoreOptionItem>() {

		@Override
		public int compare(VmfsDatastoreOptionItem item1, VmfsDatastoreOptionItem item2) {
			// Arguments are swapped to sort in descending order, highest priority first.
			// Integer.compare avoids the overflow that subtracting priorities could cause.
			return Integer.compare(item2.priority, item1.priority);
		}

	};
}
