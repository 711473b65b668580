package adapters;

import java.util.List;
import java.util.Map;

/**
 * One titled section of the load status lists: groups (map key "header") and, per group, its rows
 * ("header", and "color" = "red" for rows not loaded yet).
 */
public class PackageSection {
    final String title;
    final List<Map<String, String>> groups;
    final List<List<Map<String, String>>> children;

    public PackageSection(String title, List<Map<String, String>> groups, List<List<Map<String, String>>> children) {
        this.title = title;
        this.groups = groups;
        this.children = children;
    }
}
