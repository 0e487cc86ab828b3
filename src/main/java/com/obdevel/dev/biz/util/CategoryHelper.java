/*
 * Loads a tab-separated category table from the class-path resource category.dat once, in the
 * static initializer, into shared static maps, and then answers lookups on it. IDs are left-padded
 * to 18 digits and read as six 3-digit groups: the level is the position of the last nonzero
 * group, and the parent is formed by zeroing that group. A parent counts only if categoryMap holds
 * it, and a level-1 ID is its own parent, which is how every upward walk stops. Load failures are
 * only printed, leaving the maps empty or partly filled.
 */
package com.obdevel.dev.biz.util;

import com.obdevel.dev.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分类帮助类
 *
 */
public class CategoryHelper {

    public static void main(String[] args) throws Exception {
        String catId = "9014000000000000";
        String name = CategoryHelper.getCategoryFullName(catId);
        System.out.println(name);
        
        String subCatId = "10004011000000000";
        
        System.out.println(CategoryHelper.getAllParentCatIdPath(subCatId));
    }

    private static String charSet = "UTF-8";

    /**
     * 一级分类ID列表
     */
    private static List<String> topCatIdList = new ArrayList<String>();

    /**
     * 一级分类ID对应名称映射表
     */
    private static Map<String,String> topCatNameMap = new Hashtable<String, String>();

    /**
     * 父分类ID和子分类ID映射表
     */
    private static Map<String,Set<String>> parentCat2SubCatMap = new Hashtable<String, Set<String>>();

    /**
     * 分类ID和分类数据映射表
     */
    private static Map<String,String[]> categoryMap = new Hashtable<String, String[]>();

    private static final String CATEGORY_DATA_FILE = "category.dat";

    static {
        // Runs once at class initialisation, before any method can read the maps.
        try {
            loadCategoryData(CATEGORY_DATA_FILE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Column positions within each tab-split data line; lines with fewer than five columns are
     * skipped during loading.
     */
    protected static class Cat {
        public static final int ID = 0;
        public static final int NAME = 1;
        public static final int LEVEL = 2;
        public static final int HAS_LEAF = 3;
        public static final int TPL = 4;
    }

    private CategoryHelper() throws Exception {

    }

    /**
     * 加载分类数据
     *
     * @param filename  存储在jar包中的文件名，需要包含相对路径
     */
    public static void loadCategoryData(String filename) throws Exception {
        // A name without a leading slash is resolved relative to this class's package.
        InputStream input = CategoryHelper.class.getResourceAsStream(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, charSet));

        String line = null;
        while ((line = reader.readLine()) != null) {
            if (line == null || "".equals(line)) continue;

            String[] terms = line.split("\t");
            if (terms.length < 5) continue;

            String catId = terms[Cat.ID];
            // A repeated ID overwrites the earlier row here, while a repeated level-1 row is
            // appended to topCatIdList again.
            categoryMap.put(catId, terms);

            String level = terms[Cat.LEVEL];
            if ("1".equals(level)) {
                topCatIdList.add(catId);
                topCatNameMap.put(catId, terms[Cat.NAME]);
            }

            // Ancestors are looked up in categoryMap, so a parent row must come earlier in the
            // file than its children, or the child is not registered under it.
            if (!"1".equals(level)) {
                appendSubCatToParentCat(catId);
            }
        }

        reader.close();
        input.close();
    }

    /**
     * 添加子分类到其所有父分类的列表中
     */
    public static void appendSubCatToParentCat(String subCatId) {
        // Walks up the ancestor chain and adds the ID to each ancestor's set, creating the set on
        // first use.
        List<String> parentIdPath = getAllParentCatIdPath(subCatId);
        for (String parentId : parentIdPath) {
            if (!parentCat2SubCatMap.containsKey(parentId)) {
                parentCat2SubCatMap.put(parentId, new HashSet<String>());
            }
            Set<String> subCatIdList = parentCat2SubCatMap.get(parentId);
            subCatIdList.add(subCatId);
        }
    }

    /**
     * 将分类自身加入到自己的子分类列表中
     */
    public static void appendSubCatId(String subCatId) {
        if (!parentCat2SubCatMap.containsKey(subCatId)) {
            parentCat2SubCatMap.put(subCatId, new HashSet<String>());
        }
        Set<String> subCatIdList = parentCat2SubCatMap.get(subCatId);
        subCatIdList.add(subCatId);
    }

    /**
     * 获取一级分类ID列表
     */
    public static List<String> getTopCatIdList() {
        // Returns the shared list itself, so a caller's changes affect every later call.
        return topCatIdList;
    }

    /**
     * 获取一级分类ID的边界值
     */
    public static String getTopCatIdBoundary(String catId) {
        String boundaryCatId = null;
        if (topCatNameMap.containsKey(catId)) {
            // Only top-level IDs get here; e.g. "9000000000000000" keeps "9", adds one, and
            // returns "10000000000000000". Any other ID gives null.
            String topCatStr = catId.substring(0, catId.length() - 15);
            boundaryCatId = (Integer.parseInt(topCatStr) + 1) + "000000000000000";
        }
        return boundaryCatId;
    }

    /**
     * 根据分类ID获取分类名称
     */
    public static String getCategoryName(String catId) {
        String[] catInfo = categoryMap.get(catId);
        // Unknown IDs and rows with a null name both yield an empty string.
        if (catInfo == null) return "";

        String name = catInfo[Cat.NAME];
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * 根据分类ID获取分类的完整路径名称
     */
    public static String getCategoryFullName(String catId) {
        return getCategoryFullName(catId, " → ");
    }

    /**
     * 根据分类ID获取分类的完整路径名称(分类路径分隔符自定义)
     *
     * @param separator 分类路径分割符
     */
    public static String getCategoryFullName(String catId, String separator) {
        String parentId = getParentCatId(catId);
        // An empty result means the direct parent is not loaded; a top-level ID is its own parent,
        // so the loop is skipped and only its own name is returned.
        if ("".equals(parentId) || "000000000000000000".equals(parentId)) {
            return "";
        }

        List<String> catIdPath = new ArrayList<String>();
        catIdPath.add(catId);

        String currentId = catId;
        // Stops at the top-level ID, which is its own parent, or when an ancestor is missing from
        // categoryMap.
        while (!parentId.equals(currentId)) {
            catIdPath.add(parentId);

            currentId = parentId;
            parentId = getParentCatId(currentId);

            if ("".equals(parentId)) {
                break;
            }
        }

        List<String> fullNamePath = new ArrayList<String>();
        // Walks the path backwards so that names run from the top level down to catId.
        for (int i = catIdPath.size() - 1; i >= 0; i--) {
            String catName = getCategoryName(catIdPath.get(i));
            fullNamePath.add(catName);
        }

        String fullNameStr = StringUtils.join(separator, fullNamePath);
        return fullNameStr;
    }

    /**
     * 获取分类所属的一级分类ID
     */
    public static String getTopCatId(String catId) {
        String currentId = catId;
        String parentId = getParentCatId(catId);
        // If a parent is missing, currentId becomes "", whose parent is also "", so the loop ends
        // and "" is returned.
        while (!parentId.equals(currentId)) {
            currentId = parentId;
            parentId = getParentCatId(currentId);
        }
        return currentId;
    }

    /**
     * 根据一级分类ID获取所属的子分类列表
     *
     * @param topCatId  必须是一级分类ID
     */
    public static List<String> getSubCatList(String topCatId) {
        if (parentCat2SubCatMap.containsKey(topCatId)) {
            Set<String> subCatSet = parentCat2SubCatMap.get(topCatId);
            // Returns a fresh copy in HashSet order, covering descendants at every depth.
            return new ArrayList<String>(subCatSet);
        }
        return new ArrayList<String>();
    }

    /**
     * 获取所有父分类ID，不包含自身，与实际的层级关系一致
     */
    public static List<String> getAllParentCatIdPath(String subCatId) {
        List<String> parentCatIdList = new ArrayList<String>();
        String parentId = CategoryHelper.getParentCatId(subCatId);
        // A top-level ID yields an empty list, since its parent is itself. E.g.
        // "10004011000000000" gives ["10004000000000000", "10000000000000000"], nearest first,
        // when both are loaded.
        if ("".equals(parentId) || "000000000000000000".equals(parentId)) {
            return parentCatIdList;
        }

        String currentId = subCatId;
        while (!parentId.equals(currentId)) {
            parentCatIdList.add(parentId);

            currentId = parentId;
            parentId = CategoryHelper.getParentCatId(currentId);

            if ("".equals(parentId)) {
                break;
            }
        }

        return parentCatIdList;
    }
    
       
    /**
     * 获取当前分类的父分类ID，不存在返回空字符串
     */
    public static String getParentCatId(String catId) {
        String catIdStr = fillCatId(catId);

        int level = CategoryHelper.getCatIdLevel(catIdStr);

        // Level 0 means all groups are zero, so there is no parent; level 1 returns the ID itself
        // as its own parent.
        if (level == 0) return "";
        if (1 == level) return catId;

        // E.g. "9014000000000000" pads to "009014000000000000", which is level 2; "009" plus 15
        // zeros trims to "9000000000000000".
        String headStr = catIdStr.substring(0, (level - 1) * 3);
        String tailStr = StringUtils.repeatStr("0", (6 - level) * 3 + 3);
        String parentCatId = CategoryHelper.trimCatId(headStr + tailStr);

        if (!categoryMap.containsKey(parentCatId)) {
            return "";
        }

        return parentCatId;
    }

    /**
     * 获取分类ID的层级
     */
    public static int getCatIdLevel(String catId) {
        String catIdStr = fillCatId(catId);

        int level = 0;
        // startIndex works out to (level - 1) * 3, scanning the groups from the last to the first.
        // If all six are "000" the loop runs out and leaves level at 0.
        for (level = 6; level >= 1; level--) {
            int startIndex = 18 - (6 - level) * 3 - 3;
            String tailStr = catIdStr.substring(startIndex, startIndex + 3);
            if (!"000".equals(tailStr)) {
                break;
            }
        }
        return level;
    }

    /**
     * 去掉分类ID串前面的0
     */
    public static String trimCatId(String catId) {
        int length = catId.length();

        // A string made only of zeros never hits the return inside the loop and comes back
        // unchanged.
        for (int i = 0; i < length; i++) {
            String subStr = catId.substring(i, i + 1);
            if (!"0".equals(subStr)) {
                String trimStr = catId.substring(i, length);
                return trimStr;
            }
        }

        return catId;
    }

    /**
     * 在分类ID前面补0
     */
    public static String fillCatId(String catId) {
        String catIdStr;

        int length = catId.length();
        if (length < 18) {
            catIdStr = StringUtils.repeatStr("0", 18 - length) + catId;
        } else if (length > 18) {
            // IDs longer than 18 characters keep only their first 18, so any trailing digits are
            // ignored.
            catIdStr = catId.substring(0, 18);
        } else {
            catIdStr = catId;
        }

        return catIdStr;
    }

}
