package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Family;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.User;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Every method declares IOException and LhbException. The list queries are paged by page and
 * pageSize. Each command method returns an int: adding or removing an album image, changing a
 * member's role with power, joining, and updating a family. This interface gives no meaning for
 * that int, so callers must follow the implementation. Methods taking tuid and fid pass both
 * values through as given.
 */
public interface IFamilyApi {

	/**
	 * 查询所有战队
	 * 
	 * @param userId
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public ArrayList<Family> queryFamilyList(int userId, int page, int pageSize) throws IOException,LhbException;
	
	/**
	 * 查询战队动态
	 * 
	 * @param tuid
	 * @param fid
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public ArrayList<Dynamic> queryFamilyDynamic(int tuid,int fid,int page, int pageSize) throws IOException,LhbException ;
	
	
	/**
	 * 查询战队荣誉
	 * 
	 * @param tuid
	 * @param fid
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public ArrayList<Dynamic> queryFamilyHonor(int tuid,int fid,int page, int pageSize)  throws IOException,LhbException ;
	
	
	/**
	 * 查询战队相册
	 * @param tuid
	 * @param fid
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public ArrayList<ImageItem> queryFamilyAlbum(int tuid,int fid,int page, int pageSize)  throws IOException,LhbException;
	
	/**
	 * 增加相册图片
	 * 
	 * @param tuid
	 * @param fid
	 * @param ii
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public int addFamilyAlbum(int tuid,int fid,ImageItem ii) throws IOException,LhbException;
	
	/**
	 * 删除相册图片
	 * 
	 * @param tuid
	 * @param fid
	 * @param pid
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public int removeFamilyAlbum(int tuid,int fid,int pid) throws IOException,LhbException;
	
	
	/**
	 * 查询战队信息
	 * 
	 * @param tuid
	 * @param fid
	 * @return
	 */
	public Family queryFamilyInfo(int tuid,int fid) throws IOException,LhbException;
	
	/**
	 * 查询当前成员列表
	 * 
	 * @param userId
	 * @param fid
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws LhbException 
	 * @throws IOException 
	 */
	public ArrayList<User> queryFamilyMember(int userId,int fid,int page, int pageSize) throws IOException, LhbException;
	
	/**
	 * 查询用户申请入会列表 
	 * @param userId
	 * @param fid
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public ArrayList<User> queryFamilyMemberApply(int userId,int fid,int page, int pageSize) throws IOException, LhbException;
	
	/**
	 * 更改成员权限
	 * @param userId
	 * @param tuid
	 * @param fid
	 * @param power
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public int setMemberRole(int userId,int tuid,int fid,int power) throws IOException, LhbException ;
	
	
	/**
	 * 加入战队
	 * 
	 * @param userId
	 * @param fid
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public int joinFamily(int userId,int fid) throws IOException, LhbException ;
	/**
	 * 更新战队信息
	 * 
	 * @param userId
	 * @param family
	 * @throws IOException
	 * @throws LhbException
	 */
	public int updateFamily(int userId, Family family) throws IOException, LhbException;
}
