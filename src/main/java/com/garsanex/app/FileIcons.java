/*
 * Maps a file extension to a gray icon drawable in a small or large size. The lookup first checks
 * the streamable-audio list from ResourceRow, then the local video list, and only then a string
 * switch over fixed extension groups, so membership in a list wins over any switch case. Each
 * group returns its large drawable when big is true and its small one otherwise. Anything
 * unmatched falls to the generic icon.
 */
package com.garsanex.app;

import java.util.Arrays;
import java.util.List;

public abstract class FileIcons
{
    /**
     * Entries are lowercase and have no dot. contains compares with equals, so "MKV" would not
     * match "mkv".
     */
    static final List videoExtensions = Arrays.asList("ts", "tsv", "mts", "m2ts", "webm", "mkv", "mk3d", "flv", "swf",
        "f4v", "rm", "rmvb", "vob", "evo", "divx", "3gp", "3g2", "asf", "wmv", "avi", "mp4", "m4v", "mov", "qt",
        "mpg", "mpeg", "ogv", "ogx", "hevc");

    /**
     * extension must not be null when it reaches the switch, because a switch on a null String
     * throws NullPointerException. big selects the _large drawable variant.
     */
    public static int getIconResId(String extension, boolean big)
    {
        // Checked before the video list and the switch, so an extension in this list gets the
        // sound icon even if it also appears further down.
        if (ResourceRow.audioFormatsStreamable.contains(extension))
        {
            if (big)
                return R.drawable.ic_file_sound_gray_large;

            return R.drawable.ic_file_sound_gray;
        }
        else if (videoExtensions.contains(extension))
        {
            if (big)
                return R.drawable.ic_file_video_gray_large;

            return R.drawable.ic_file_video_gray;
        }

        // Case labels are compared with equals, so matching is case-sensitive: getIconResId("PDF",
        // false) misses the "pdf" case and returns ic_file_generic_gray.
        switch (extension)
        {
            // Spreadsheet group. getIconResId("xlsx", true) lands here and returns
            // ic_file_spreadsheet_gray_large.
            case "tax2016":
            case "tax2017":
            case "tax2018":
            case "tax2019":
            case "tax2020":
            case "nb":
            case "xl":
            case "xls":
            case "xlsm":
            case "xlsx":
            case "xlsb":
            case "xltx":
            case "ods":
            case "sxc":
            case "csv":
            case "numbers":
            case "xlr":
            case "123":
            case "gnumeric":
            case "wks":
            case "sdc":
            case "sdd":
            case "def":
                if (big)
                    return R.drawable.ic_file_spreadsheet_gray_large;

                return R.drawable.ic_file_spreadsheet_gray;

            // Source, markup and project files share the code icon. Single letters such as "m",
            // "c" and "h" match only when the extension is exactly that letter.
            case "js":
            case "sh":
            case "py":
            case "cs":
            case "swift":
            case "sln":
            case "vcxproj":
            case "vb":
            case "java":
            case "class":
            case "asp":
            case "m":
            case "c":
            case "h":
            case "cpp":
            case "cc":
            case "cxx":
            case "lua":
            case "tcl":
            case "pl":
            case "fla":
            case "xml":
            case "rss":
            case "md":
            case "php":
            case "xcodeproj":
            case "dtd":
            case "jsp":
            case "cgi":
            case "cfm":
            case "css":
            case "xhtml":
            case "html":
            case "htm":
            case "aspx":
                if (big)
                    return R.drawable.ic_file_code_gray_large;

                return R.drawable.ic_file_code_gray;

            case "zip":
            case "zipx":
            case "bz2":
            case "gzip":
            // "tar.gz" matches only if the caller passes the whole compound string. A plain "gz"
            // is caught by its own label in the same group.
            case "tar.gz":
            case "7z":
            case "arj":
            case "cab":
            case "cbr":
            case "deb":
            case "pkg":
            case "rar":
            case "rpm":
            case "sitx":
            case "gz":
            case "tar":
            case "z":
            case "tgz":
                if (big)
                    return R.drawable.ic_file_zip_gray_large;

                return R.drawable.ic_file_zip_gray;

            // "exe" is not in this group; it has its own case further down with the Windows icon.
            case "gadget":
            case "app":
            case "bat":
            case "com":
            case "dmp":
            case "drv":
            case "dll":
            case "jar":
            case "pif":
            case "sys":
            case "wsf":
                if (big)
                    return R.drawable.ic_file_executable_gray_large;

                return R.drawable.ic_file_executable_gray;

            // apk has its own drawable, separate from the executable group.
            case "apk":
                if (big)
                    return R.drawable.ic_file_apk_gray_large;

                return R.drawable.ic_file_apk_gray;

            case "cer":
            case "cfg":
            case "csr":
            case "ini":
            case "prf":
                if (big)
                    return R.drawable.ic_file_config_gray_large;

                return R.drawable.ic_file_config_gray;

            // Text and word-processing documents, including "srt" and "log", share the doc icon.
            case "doc":
            case "docx":
            case "epub":
            case "log":
            case "msg":
            case "odt":
            case "pages":
            case "wpd":
            case "wps":
            case "txt":
            case "tex":
            case "rtf":
            case "pub":
            case "srt":
            case "odf":
                if (big)
                    return R.drawable.ic_file_doc_gray_large;

                return R.drawable.ic_file_doc_gray;

            // Disc and disk-image formats share the optical icon; "iso", "img" and "bin" all land
            // here.
            case "bin":
            case "dmg":
            case "iso":
            case "toast":
            case "vcd":
            case "img":
            case "mdf":
            case "cue":
                if (big)
                    return R.drawable.ic_file_optical_gray_large;

                return R.drawable.ic_file_optical_gray;

            // Presentation formats. "key" returns the keynote icon, not the config icon used for
            // "cer" and "ini".
            case "key":
            case "pps":
            case "ppt":
            case "pptx":
                if (big)
                    return R.drawable.ic_file_keynote_gray_large;

                return R.drawable.ic_file_keynote_gray;

            case "pdf":
                if (big)
                    return R.drawable.ic_file_pdf_gray_large;

                return R.drawable.ic_file_pdf_gray;

            case "aep":
                if (big)
                    return R.drawable.ic_file_afterfx_gray_large;

                return R.drawable.ic_file_afterfx_gray;

            case "ai":
                if (big)
                    return R.drawable.ic_file_illustrator_gray_large;

                return R.drawable.ic_file_illustrator_gray;

            case "xd":
                if (big)
                    return R.drawable.ic_file_xd_gray_large;

                return R.drawable.ic_file_xd_gray;

            // Vector and drawing formats. "svg" here returns ic_file_vector_gray when big is
            // false.
            case "ps":
            case "cdr":
            case "eps":
            case "svg":
            case "dwg":
                if (big)
                    return R.drawable.ic_file_vector_gray_large;

                return R.drawable.ic_file_vector_gray;

            case "psd":
                if (big)
                    return R.drawable.ic_file_photoshop_gray_large;

                return R.drawable.ic_file_photoshop_gray;

            case "sketch":
                if (big)
                    return R.drawable.ic_file_sketch_gray_large;

                return R.drawable.ic_file_sketch_gray;

            case "fnt":
            case "otf":
            case "fon":
            case "ttf":
                if (big)
                    return R.drawable.ic_file_font_gray_large;

                return R.drawable.ic_file_font_gray;

            case "prproj":
                if (big)
                    return R.drawable.ic_file_premiere_gray_large;

                return R.drawable.ic_file_premiere_gray;

            // Raster and camera raw formats. For example, getIconResId("heic", false) returns
            // ic_file_image_gray.
            case "jpg":
            case "ico":
            case "dds":
            case "pspimage":
            case "pct":
            case "thm":
            case "tga":
            case "yuv":
            case "icns":
            case "gif":
            case "bmp":
            case "png":
            case "tif":
            case "fig":
            case "heic":
            case "heif":
            case "webp":
            case "tiff":
            case "jpeg":
            case "jfif":
            case "nef":
            case "cr2":
            case "raf":
            case "dng":
            case "arw":
            case "orf":
            case "rw2":
            case "raw":
            case "pef":
            case "srw":
            case "nrw":
                if (big)
                    return R.drawable.ic_file_image_gray_large;

                return R.drawable.ic_file_image_gray;

            case "indd":
                if (big)
                    return R.drawable.ic_file_indesign_gray_large;

                return R.drawable.ic_file_indesign_gray;

            // exe gets the Windows icon: getIconResId("exe", true) returns
            // ic_file_windows_gray_large.
            case "exe":
                if (big)
                    return R.drawable.ic_file_windows_gray_large;

                return R.drawable.ic_file_windows_gray;

            // "folder" is matched like any other extension string, so a caller can pass it to get
            // the directory icon.
            case "folder":
                if (big)
                    return R.drawable.ic_file_dir_gray_large;

                return R.drawable.ic_file_dir_gray;

            // Anything not matched above, including an uppercase spelling of a listed extension,
            // gets the generic icon.
            default:
                if (big)
                    return R.drawable.ic_file_generic_gray_large;

                return R.drawable.ic_file_generic_gray;
        }
    }
}
