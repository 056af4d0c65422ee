package com.zendeno.core.comm.files;

import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.Settings;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.commands.Configuration;
import com.zendeno.core.comm.commands.LoadResponse;
import com.zendeno.core.comm.commands.SnapshotInfo;
import com.zendeno.core.data.SnapshotHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * The snapshot file: MAGIC and FORMAT_VERSION as ints, then the sections as they write themselves
 * (see sections), then the CRC32 of all bytes before it as an int.
 */
public class SnapshotFiles {
    /** "ZNSN" */
    public static final int MAGIC = 0x5A4E534E;
    /** Also the version that the live agent's answers are written with. */
    public static final int FORMAT_VERSION = 37;

    /**
     * The sections in the order of the file: the header, the snapshot info, the settings, the
     * configuration, the result of each command in the order of Command (but PROBE_RECORDING), the
     * call tree and the summary of the results.
     */
    public static List<Streamable> sections(SnapshotHeader header, SnapshotInfo info, Settings settings,
                                            Configuration configuration, Map<Command, CommandResult> results,
                                            CallTreeSection callTree, LoadResponse.LoadResult summary) {
        // The list is wrapped in an ArrayList because Arrays.asList cannot grow. Every command
        // except PROBE_RECORDING takes a slot; a command with no result adds a null entry.
        List<Streamable> sections = new ArrayList<>(Arrays.asList(header, info, settings, configuration));
        // The order comes from Command.values(), so adding or reordering constants changes the
        // file layout.
        for (Command command : Command.values())
            if (command != Command.PROBE_RECORDING)
                sections.add(results.get(command));
        sections.add(callTree);
        sections.add(summary);
        return sections;
    }

    public static void write(File file, SnapshotHeader header, SnapshotInfo info, Settings settings,
                             Configuration configuration, Map<Command, CommandResult> results,
                             CallTreeSection callTree) throws IOException {
        // The summary is built from the same results map and is written last.
        LoadResponse.LoadResult summary = new LoadResponse.LoadResult(results);
        try (DataOutputStream fileOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Magic, version and all sections pass through the checksum stream. The checksum
            // itself goes to fileOutput directly, so it is not part of its own sum.
            ChecksumOutputStream checksum = new ChecksumOutputStream(fileOutput);
            StreamOutput output = new StreamOutput(checksum);
            output.writeInt(MAGIC);
            output.writeInt(FORMAT_VERSION);
            for (Streamable section : sections(header, info, settings, configuration, results, callTree, summary))
                section.writeExternal(output, FORMAT_VERSION);
            // Flush first, so that every byte held by the wrappers has reached the checksum before
            // it is read.
            output.flush();
            // The checksum is cast to int, the same cast that isValidSnapshot compares with.
            fileOutput.writeInt((int) checksum.getChecksum());
        }
    }

    /**
     * Whether the file starts with MAGIC and ends with the checksum of what comes before.
     */
    public static boolean isValidSnapshot(File file) {
        // This is the length before the trailing 4-byte checksum. Under 8 means magic and version
        // cannot both fit. For example, a 100-byte file gives 96.
        long length = file.length() - 4;
        if (length < 8)
            return false;
        try (FileInputStream in = new FileInputStream(file)) {
            CheckedInputStream checked = new CheckedInputStream(new BufferedInputStream(in), new CRC32());
            DataInputStream input = new DataInputStream(checked);
            if (input.readInt() != MAGIC)
                return false;
            // Skipping through CheckedInputStream reads the skipped bytes into the CRC. A file
            // shorter than expected throws EOFException, which returns false. In the 100-byte
            // example, 92 bytes are skipped.
            input.skipNBytes(length - 4);
            // The checksum is taken before the stored value is read, so those last 4 bytes are not
            // summed.
            long checksum = checked.getChecksum().getValue();
            return input.readInt() == (int) checksum;
        } catch (IOException e) {
            // An unreadable or short file counts as not valid instead of raising an error.
            return false;
        }
    }
}
