/*
 * Restricts who may access the file or directory named in the first argument. A static block picks
 * POSIX or ACL handling once, and setPermissions sends each call to one of them. The POSIX path
 * leaves only owner permissions. The ACL path rebuilds the list: it drops principals that are not
 * on the keep lists in args[1] and args[2], puts full-control entries for the Administrators and
 * SYSTEM principals first, and in EXEC mode appends read-only Users and Everyone entries. The list
 * is written only after userHasRights has proved on a temp folder that such an ACL can be written
 * and read back. Cached principals, the rights-check result and a log buffer are static, so they
 * carry across calls.
 */
package org.jalnelin;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Every member is static, so each call works on the same caches and log buffer as earlier calls in
 * the same JVM.
 */
public class FilePermissions {

	//hashCode values of Windows principals as returned by UserPrincipal.hashCode()
	private static final int ADMINISTRATOR_GROUP_ALIAS					=	-1529484939	;				//	BUILTIN\Administrators
	/**
	 * Wherever these constants are compared, the principal's toString suffix, such as " (Alias)"
	 * or " (Well-known group)", is checked as well, so a matching hash alone never classifies a
	 * principal.
	 */
	private static final int SYSTEM_GROUP_WELLKNOWN						=	1353340309	;				//	NT AUTHORITY\SYSTEM
	private static final int EVERYONE_GROUP_WELLKNOWN					=	1983314942	;				//	Everyone
	private static final int TRUSTEDINSTALLER_GROUP_WELLKNOWN			=	-1547979861	;				//	NT SERVICE\TrustedInstaller
	private static final int REMOTEDESKTOP_GROUP_ALIAS					=	-1529484907	;				//	BUILTIN\Remote Desktop Users
	private static final int IIS_IUSRS_GROUP_ALIAS						=	-1529484873	;				//	BUILTIN\IIS_IUSRS
	
	private static final int USER_GROUP_ALIAS							=	-1529484938	;				//	BUILTIN\Users
	
	private static final int NETWORK_USER								=	1353340332	;				//	NT AUTHORITY\NETWORK
	
    private static final int ALL_APPLICATION_PACKAGES					=	-922305661	;				//	ALL APPLICATION PACKAGES
    private static final int ALL_RESTRICTED_APPLICATION_PACKAGES		=	-922305660	;				//	ALL RESTRICTED APPLICATION PACKAGES
	
	/**
	 * Holds the first Everyone principal found by an ACL scan or lookup, reused when a later
	 * file's ACL lacks one.
	 */
	private static UserPrincipal EVERYONE_STATIC = null;
	/**
	 * Holds the first Users principal found, used the same way as EVERYONE_STATIC.
	 */
	private static UserPrincipal USERS_STATIC = null;
	
	/**
	 * Cached SYSTEM principal: the first one seen on any ACL is stored, and later calls fall back
	 * to it when the current ACL has none.
	 */
	private static UserPrincipal OWNERSYSTEM_STATIC = null;
	/**
	 * Cached Administrators principal, filled and reused the same way as OWNERSYSTEM_STATIC.
	 */
	private static UserPrincipal OWNERADMIN_STATIC = null;
	
	/**
	 * Set before the public-folder scan starts, so that scan runs at most once per JVM even if it
	 * fails.
	 */
	private static boolean uaProcessed = false;

	/**
	 * 0 means the rights check has not run, 1 means it failed and 2 means it passed. Once the
	 * value is 1, mainDirect stops touching files, and 2 lets userHasRights skip its test.
	 */
	private static int MAIN_ACCESS_FAILURE = 0;
	/**
	 * Log buffer that every System_out_println call appends to; mainDirect returns and empties it,
	 * while main never empties it.
	 */
	private static String lastFinalString = "";
	
	//1 = ACL file system (Windows), 2 = POSIX file system
	private static int whichSystem = 0;
	/**
	 * POSIX is tested first, so a file system that reports both views is treated as POSIX. If
	 * neither view is reported, or the query throws, whichSystem stays 0 and setPermissions does
	 * nothing.
	 */
	static
	{
		try
		{
			Set<String> set;
			if((set = FileSystems.getDefault().supportedFileAttributeViews()).contains("posix"))
				whichSystem = 2;
			else if(set.contains("acl"))
				whichSystem = 1;
		}
		catch(Exception e) {
		}
	}

	/**
	 * Always records the line with CRLF in lastFinalString, and prints it only when force is true,
	 * so mainDirect runs stay silent.
	 */
	private static void System_out_println(String sr, boolean force){
		lastFinalString += sr + "\r\n";
		if(force)
			System.out.println(sr);
	}
	
	// For Unix only, restrict access to the owner
	private static void setUnixPermissions(Path file) throws IOException  {
		// The set replaces all existing bits, so group and others lose all access. For example, a
		// 0644 file becomes 0600, and a 0755 directory becomes 0700.
		HashSet<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
	    perms.add(PosixFilePermission.OWNER_READ);
	    perms.add(PosixFilePermission.OWNER_WRITE);
	    if(file.toFile().isDirectory())
	    	perms.add(PosixFilePermission.OWNER_EXECUTE);  //ensure we may open folder

	    Files.setPosixFilePermissions(file, perms);
	}

	/**
	 * Expects args[1] as a semicolon-terminated list of principal names to keep, args[2] as the
	 * same for hash codes, args[3] "EXEC" to add read access for Users and Everyone, and args[4]
	 * "FORCE" to let a console run write. The ACL is written only if Administrators and SYSTEM
	 * principals are both resolved, the rights check passes, output is not forced and something
	 * changed.
	 */
	@SuppressWarnings("unchecked")
	private static void setWindowsPermissions(Path path, boolean forceOutput, String[] args) throws IOException  {
		//pathNames and pathHashes to filter
		String pathNames = args.length > 1 ? args[1] : "";		//list of full principal names separated by semicolon ;
		String pathHashes = args.length > 2 ? args[2] : "";		//list of principal hashCode separated by semicolon ;
		
		//EXEC adds read access for the Users and Everyone groups
		boolean leaveOneOnly = args.length > 3 && args[3].equals("EXEC");
		
		//current file separator detected
		String file_separator  = File.separator;

		AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
	
		//principals found on the current ACL
		UserPrincipal aclAdminUser=null;
		// Slot of the first matching entry, so the full-control entry can replace it in place
		// instead of being inserted at the front; -1 means none was found.
		int aclAdminIndex=-1;
		UserPrincipal aclSystemUser=null;
		int aclSystemIndex=-1;
		UserPrincipal aclEveryoneUser=null;
		UserPrincipal aclUsersUser=null;
		
		List<AclEntry> aclist;
		
		// Edits happen on this array copy, where a null slot means removed, while aclist is
		// cleared at the end of the scan and rebuilt from the array.
		Object objects[] = (aclist = (List<AclEntry>)view.getAcl()).toArray();

		// Counts the entries seen, minus the removed ones, plus the ones added. Only its being
		// above zero matters, at the final write check.
		int curLength=0;
		// Set by any removal, repair or added entry; when it stays false, setAcl is skipped.
		boolean objectsChanged = false;
		
		//owner information
		UserPrincipal ownerPrincipal;
		// The owner is only logged here; it is consulted again as a last fallback for the
		// Administrators principal.
		if((ownerPrincipal = view.getOwner()) != null)
			System_out_println("\r\nFileOwner-PrincipalName: "+ownerPrincipal.toString() + "\r\nhashCode: "+ownerPrincipal.hashCode(), forceOutput);
		
	    //index of a previous entry whose permissions may be copied to the next entry of the same principal
		int prevFlagged = -1;
		
		//iterate by index so entries may be replaced or removed in place
		for(int icnt=0;icnt<objects.length;icnt++){
			AclEntry acl = (AclEntry)objects[icnt];
	
			//count entries
			++curLength;
	
			String sRights;
			int rightsHash;
			// Captures the display string and hash once; every classification below works on these
			// two values.
			System_out_println("\r\nPrincipalName: "+(sRights = acl.principal().toString()) + "\r\nhashCode: "+(rightsHash = acl.principal().hashCode()), forceOutput);
			
			String sAclFlags = "";
			Object[] arrAclFlags = acl.flags().toArray();
			for(int icnt2=0;icnt2<arrAclFlags.length;icnt2++)
				sAclFlags += ((AclEntryFlag)arrAclFlags[icnt2]).toString() + ", ";
			System_out_println("Flags: "+ (sAclFlags), forceOutput);
	
			String sAclPermissions = "";
			Object[] arrAclPermissions = acl.permissions().toArray();
			for(int icnt2=0;icnt2<arrAclPermissions.length;icnt2++)
				sAclPermissions += ((AclEntryPermission)arrAclPermissions[icnt2]).toString() + ", ";
			System_out_println("Permissions: "+ sAclPermissions, forceOutput);
			
			AclEntry prevAcl;
			
			// Repairs adjacent pairs only. If entry 3 is an ALLOW for some principal with
			// READ_DATA and no flags, and entry 4 is an ALLOW for the same hash with inherit flags
			// but no permissions, entry 4 is rebuilt with entry 3's permissions. The marker is
			// then cleared, so entry 5 is never compared with entry 3.
			if(prevFlagged != -1)
			{  //we have a previous entry, check if needs be updated and clean use previous
				prevAcl = (AclEntry)objects[prevFlagged];
				if(rightsHash == prevAcl.principal().hashCode())
				{
					try
					{
						// The type is compared as text, so an ALLOW entry is never filled from a
						// DENY entry or the other way round.
						if(acl.permissions().toArray().length <= 0 && acl.flags().toArray().length > 0 && acl.type().toString().equals(prevAcl.type().toString()))
						{ //replace damaged object by another
							objects[icnt]=AclEntry.newBuilder(acl).setPermissions(((AclEntry)objects[prevFlagged]).permissions()).build();
							
							System_out_println("Forced update of principal: "+sRights + "\r\nhashCode: "+rightsHash, forceOutput);
						}
					}
					catch(Exception ex)
					{
						System_out_println("Failed forced delete of principal: "+sRights + "\r\nhashCode: "+rightsHash, forceOutput);
					}
				}
				
				//reset to continue the search
				prevFlagged = -1;
			}
			else
			{ //we don't have a previous entry, check if you can choose to mark an object as previous entry for cleaning next objects and set it
				try
				{
					// Only an entry with permissions but no flags can become the source for the
					// next entry's repair.
					if(acl.flags().toArray().length <= 0 && acl.permissions().toArray().length > 0)
						prevFlagged = icnt;
					else
						prevFlagged = -1;
				}
				catch(Exception e)
				{ //unknown status detected, continue search
					prevFlagged = -1;
				}
			}
			
			// Matches SYSTEM by hash plus suffix, or by a name ending in "\SYSTEM (Well-known
			// group)". A well-known group match overwrites an earlier user match. For example, a
			// "\SYSTEM (User)" entry at slot 2 followed by a well-known group entry at slot 5
			// leaves aclSystemIndex at 5.
			if(
					(
						rightsHash==SYSTEM_GROUP_WELLKNOWN && 
						(
							sRights.endsWith(" (Well-known group)") || 
							sRights.endsWith("\\SYSTEM (User)")
						)
					) || 
					sRights.endsWith("\\SYSTEM (Well-known group)")
				) 
			{
				//search a system group or user
				if((aclSystemUser == null) || sRights.endsWith(" (Well-known group)")){
					//Well-known groups have precedence over users
					aclSystemIndex=icnt;
					aclSystemUser = acl.principal();
				}
			}
			else if( (rightsHash==ADMINISTRATOR_GROUP_ALIAS 			&& sRights.endsWith(" (Alias)")) ||
						(sRights.endsWith(" (Alias)") 					&& sRights.indexOf("\\Administrator")>2)
				)
			{ 
				//search an administrators group
				if(aclAdminUser == null)
				{
					aclAdminIndex=icnt;
					aclAdminUser = acl.principal();
				}
			}
			else
			{
				// These principals hit continue, which skips the keep-list test, so their entries
				// stay in the array whatever args[1] and args[2] say.
				if(
					( (rightsHash==TRUSTEDINSTALLER_GROUP_WELLKNOWN 	&& sRights.endsWith(" (Well-known group)")) 	|| sRights.endsWith("\\TrustedInstaller (Well-known group)"))||
					( (rightsHash==IIS_IUSRS_GROUP_ALIAS 				&& sRights.endsWith(" (Alias)")))	||
					(rightsHash==NETWORK_USER 							&& 
							(sRights.endsWith(" (User)") || 
							sRights.endsWith(" (Well-known group)")
							)
					)							||
                    ((rightsHash == ALL_APPLICATION_PACKAGES ||
                            rightsHash == ALL_RESTRICTED_APPLICATION_PACKAGES)
                            && sRights.endsWith(" (Well-known group)"))
					)
					continue;	//these principals are always kept

				// Everyone and Users entries are only recorded here. They still face the keep-list
				// test, so unlisted ones are dropped and come back only as read-only entries in
				// EXEC mode.
				if((rightsHash==EVERYONE_GROUP_WELLKNOWN && sRights.endsWith(" (Well-known group)"))){
					//search an everyones group
					if(aclEveryoneUser == null){
						aclEveryoneUser = acl.principal();
					}
				}
				else if((rightsHash==USER_GROUP_ALIAS && sRights.endsWith(" (Alias)"))){
					//search an users group
					if(aclUsersUser == null){
						aclUsersUser = acl.principal();
					}
				}
			}
			
			// Substring match against the keep lists, so each listed item must end with ";". It
			// also matches suffixes: hash 12 is kept by a list holding "-512;", because "12;"
			// occurs inside it.
			if(
					pathNames.indexOf(acl.principal().getName()+";") < 0 &&
					pathHashes.indexOf(""+rightsHash+";") < 0)
			{
				//remove me
				prevFlagged = -1;	//just to ensure removing process of previous ones is not done
				try
				{
					objects[icnt] = null;
					objectsChanged = true;
					--curLength;
				}catch(Exception e){}
			}
		}

		// From here aclist is rebuilt in order: the inserted SYSTEM and admin entries, then the
		// surviving array entries, then any read-only entries.
		aclist.clear();
		
		// An admin found on this ACL wins. Otherwise the cached one is used, and the first admin
		// ever found becomes the cache.
		if(OWNERADMIN_STATIC != null)
		{
			if(aclAdminUser == null){
				aclAdminUser = OWNERADMIN_STATIC;
			}
		}else{
			if(aclAdminUser != null){
				OWNERADMIN_STATIC = aclAdminUser;
			}
		}
		
		// The owner is used only when it is itself the Administrators alias; a user owner leaves
		// admin unresolved.
		if((aclAdminUser == null) && ((aclAdminUser = view.getOwner()) != null)){
			if(aclAdminUser.hashCode() != ADMINISTRATOR_GROUP_ALIAS || !aclAdminUser.toString().endsWith(" (Alias)")) //must be an administrators group defined
				aclAdminUser = null;
		}
		
		// Full control with both inherit flags, so new children of a directory receive the same
		// entry.
		if(aclAdminUser != null) {
			AclEntry entry = AclEntry.newBuilder()
				    .setType(AclEntryType.ALLOW)
				    .setPrincipal(aclAdminUser)
				    .setFlags(AclEntryFlag.DIRECTORY_INHERIT,AclEntryFlag.FILE_INHERIT) 
				    .setPermissions(
				    		AclEntryPermission.READ_DATA,
				    		AclEntryPermission.WRITE_DATA,
				    		AclEntryPermission.APPEND_DATA,
				    		AclEntryPermission.READ_NAMED_ATTRS,
				    		AclEntryPermission.WRITE_NAMED_ATTRS,
				    		AclEntryPermission.EXECUTE,
				    		AclEntryPermission.READ_ATTRIBUTES,
				    		AclEntryPermission.WRITE_ATTRIBUTES,
				    		AclEntryPermission.DELETE,
				    		AclEntryPermission.READ_ACL,
				    		AclEntryPermission.DELETE_CHILD,
				    		AclEntryPermission.WRITE_ACL,
				    		AclEntryPermission.WRITE_OWNER,
				    		AclEntryPermission.SYNCHRONIZE) 
				    .build();
			
			//replace the existing entry or insert it first
			if(aclAdminIndex >= 0)
				objects[aclAdminIndex] = entry;
			else
				aclist.add(0, entry);
			
			objectsChanged = true;
			++curLength;
		}
		
		// SYSTEM follows the same cache rule as the admin principal above.
		if(OWNERSYSTEM_STATIC != null)
		{
			if(aclSystemUser == null){
				aclSystemUser = OWNERSYSTEM_STATIC;
			}
		}else{
			if(aclSystemUser != null){
				OWNERSYSTEM_STATIC = aclSystemUser;
			}
		}
		
		// Lookup order: the path's own lookup service, else the default one; the group name first,
		// else any principal. A result is kept only if its hash and suffix match, so a SYSTEM
		// principal shown under another name is rejected.
		UserPrincipalLookupService principalLookupService = null;
		if(aclSystemUser == null){
			try
			{
				principalLookupService = path.getFileSystem().getUserPrincipalLookupService();
			}
			catch(Exception ex) {
				try{
					principalLookupService = FileSystems.getDefault().getUserPrincipalLookupService();
				}
				catch(Exception ex2){
					principalLookupService = null;
				}
			}
			try{
				if(principalLookupService!=null){
					try
					{
						aclSystemUser = principalLookupService.lookupPrincipalByGroupName("SYSTEM");    //look up as a group
    				}
	    			catch(Exception exx) { 
	    				aclSystemUser = principalLookupService.lookupPrincipalByName("SYSTEM");     //fall back to any principal
	    			}
				}
				if(aclSystemUser!=null){
					if(aclSystemUser.hashCode() != SYSTEM_GROUP_WELLKNOWN || (!aclSystemUser.toString().endsWith(" (Well-known group)") && !aclSystemUser.toString().endsWith("\\SYSTEM (User)"))) //must be a system group using English language
						aclSystemUser = null;
				}
			}
			catch(Exception e) {
			}
		}
		
		// When neither entry existed, SYSTEM is inserted at index 0 after admin, so the list
		// starts with SYSTEM and then Administrators.
		if(aclSystemUser != null) {
			AclEntry entry = AclEntry.newBuilder()
				    .setType(AclEntryType.ALLOW)
				    .setPrincipal(aclSystemUser)
				    .setFlags(AclEntryFlag.DIRECTORY_INHERIT,AclEntryFlag.FILE_INHERIT) 
				    .setPermissions(
				    		AclEntryPermission.READ_DATA,
				    		AclEntryPermission.WRITE_DATA,
				    		AclEntryPermission.APPEND_DATA,
				    		AclEntryPermission.READ_NAMED_ATTRS,
				    		AclEntryPermission.WRITE_NAMED_ATTRS,
				    		AclEntryPermission.EXECUTE,
				    		AclEntryPermission.READ_ATTRIBUTES,
				    		AclEntryPermission.WRITE_ATTRIBUTES,
				    		AclEntryPermission.DELETE,
				    		AclEntryPermission.READ_ACL,
				    		AclEntryPermission.DELETE_CHILD,
				    		AclEntryPermission.WRITE_ACL,
				    		AclEntryPermission.WRITE_OWNER,
				    		AclEntryPermission.SYNCHRONIZE) 
				    .build();

			//replace the existing entry or insert it first
			if(aclSystemIndex >= 0)
				objects[aclSystemIndex] = entry;
			else
				aclist.add(0, entry);
			
			objectsChanged = true;
			++curLength;
		}

		// Without both principals nothing is written, and only the failure is logged.
		if(aclAdminUser != null && aclSystemUser != null) {
		
			// A failed check returns without writing and leaves MAIN_ACCESS_FAILURE at 1, so
			// mainDirect refuses every later call.
			if(!userHasRights(aclAdminUser, aclSystemUser, forceOutput))
				return;

			//add the remaining entries
			for(int icnt=0;icnt<objects.length;icnt++)
			{
				// Surviving entries keep their original order. A replaced admin or SYSTEM slot
				// holds its new entry even if the keep-list test had nulled it.
				if(objects[icnt]!=null)
					aclist.add((AclEntry)objects[icnt]);
			}
	
			// Same cache rule as for admin and SYSTEM: this ACL's principal wins, else the cache,
			// and the first one found is stored.
			if(EVERYONE_STATIC != null)
			{
				if(aclEveryoneUser == null)
				{
					aclEveryoneUser = EVERYONE_STATIC;
				}
			}else
			{
				if(aclEveryoneUser != null)
				{
					EVERYONE_STATIC = aclEveryoneUser;
				}
			}
			if(USERS_STATIC != null)
			{
				if(aclUsersUser == null)
				{
					aclUsersUser = USERS_STATIC;
				}
			}else
			{
				if(aclUsersUser != null)
				{
					USERS_STATIC = aclUsersUser;
				}
			}
			
			// Resolves Everyone by lookup, using the same service fallback and group-then-any
			// order as for SYSTEM. The result is rejected unless both hash and suffix match, and a
			// rejection is logged with the two test results.
			if(aclEveryoneUser == null)
			{
				if(principalLookupService == null)
				{
					try
					{
						principalLookupService = path.getFileSystem().getUserPrincipalLookupService();
					}
					catch(Exception ex) {
						try{
							principalLookupService = FileSystems.getDefault().getUserPrincipalLookupService();
						}
						catch(Exception ex2){
							principalLookupService = null;
						}
					}
				}
				try
				{
					if(principalLookupService!=null){
						try
						{
							aclEveryoneUser = principalLookupService.lookupPrincipalByGroupName("Everyone");    //look up as a group
	    				}
		    			catch(Exception exx) { 
		    				aclEveryoneUser = principalLookupService.lookupPrincipalByName("Everyone");     //fall back to any principal
		    			}
					}
					
					if(aclEveryoneUser != null)
						System_out_println("\r\nEVERYONE-PrincipalName: "+aclEveryoneUser.toString() + "\r\nhashCode: "+aclEveryoneUser.hashCode(), forceOutput);
					else
						System_out_println("\r\nEVERYONE-PrincipalName: null", forceOutput);
						
					if(aclEveryoneUser!=null){
						if(aclEveryoneUser.hashCode() != EVERYONE_GROUP_WELLKNOWN || !aclEveryoneUser.toString().endsWith(" (Well-known group)")) //must be a everyone group using English language
						{
							System_out_println("EVERYONE-PrincipalName failure: "+(aclEveryoneUser.hashCode() == EVERYONE_GROUP_WELLKNOWN)+">"+(aclEveryoneUser.toString().endsWith(" (Well-known group)")), forceOutput);
							aclEveryoneUser = null;
						}
					}
				}
				catch(Exception e) {
					System_out_println("\r\nEVERYONE-PrincipalName failure error: "+e.getMessage(), forceOutput);
				}
				if(aclEveryoneUser != null)
				{
					if(EVERYONE_STATIC == null)
						EVERYONE_STATIC =aclEveryoneUser;
				}
			}
	
			// Resolves Users the same way, checking against the alias hash and the " (Alias)"
			// suffix.
			if(aclUsersUser == null)
			{
				if(principalLookupService == null)
				{
					try
					{
						principalLookupService = path.getFileSystem().getUserPrincipalLookupService();
					}
					catch(Exception ex) {
						try{
							principalLookupService = FileSystems.getDefault().getUserPrincipalLookupService();
						}
						catch(Exception ex2){
							principalLookupService = null;
						}
					}
				}
				try
				{
					if(principalLookupService!=null){
						try
						{
							aclUsersUser = principalLookupService.lookupPrincipalByGroupName("Users");    //look up as a group
	    				}
		    			catch(Exception exx) { 
		    				aclUsersUser = principalLookupService.lookupPrincipalByName("Users");     //fall back to any principal
		    			}
					}
					
					if(aclUsersUser != null)
						System_out_println("\r\nUSERS-PrincipalName: "+aclUsersUser.toString() + "\r\nhashCode: "+aclUsersUser.hashCode(), forceOutput);
					else
						System_out_println("\r\nUSERS-PrincipalName: null", forceOutput);
						
					if(aclUsersUser!=null){
						if(aclUsersUser.hashCode() != USER_GROUP_ALIAS || !aclUsersUser.toString().endsWith(" (Alias)")) //must be a users group using English language
						{
							System_out_println("USERS-PrincipalName failure: "+(aclUsersUser.hashCode() == USER_GROUP_ALIAS)+">"+(aclUsersUser.toString().endsWith(" (Alias)")), forceOutput);
							aclUsersUser = null;
						}
					}
				}
				catch(Exception e) {
					System_out_println("\r\nUSERS-PrincipalName failure error: "+e.getMessage(), forceOutput);
				}
				if(aclUsersUser != null)
				{
					if(USERS_STATIC == null)
						USERS_STATIC =aclUsersUser;
				}
			}
	
			//Look for Users and Everyone on the parent of the public folder (only the first time this is needed)
			if(!uaProcessed && (aclEveryoneUser == null || aclUsersUser == null))
			{
				uaProcessed = true;
		
				String dir2Check = "c:\\Users\\Public"; //default directory to be used in case failure
				try
				{
					String publicDir;
					if((publicDir = System.getenv("PUBLIC")) != null && publicDir.length() > 0)
					{
						dir2Check=new File(publicDir+file_separator+"..").getCanonicalPath();
						System_out_println("Public path detected: "+dir2Check, forceOutput);
					}
				}
				catch(Exception e){}
		
				try
				{
					ListIterator<AclEntry> iterator = (ListIterator<AclEntry>)Files.getFileAttributeView(Paths.get(dir2Check), AclFileAttributeView.class).getAcl().listIterator();		//list entries presently on a directory detected
			
					while(iterator.hasNext())
					{
						AclEntry acl = iterator.next();
				
						String sRightsUA;
						int rightsHashUA;
						System_out_println("\r\nPrincipalUA: "+(sRightsUA = acl.principal().toString()) + "\r\nhashCode: "+(rightsHashUA = acl.principal().hashCode()), forceOutput);
		
						// The else-if lets one entry fill at most one of the two principals, and
						// each is taken only while still unresolved.
						if(aclEveryoneUser == null && (rightsHashUA == EVERYONE_GROUP_WELLKNOWN && sRightsUA.endsWith(" (Well-known group)"))) 
						{
							EVERYONE_STATIC = aclEveryoneUser = acl.principal();
							System_out_println("EVERYONE group found: "+sRightsUA, forceOutput);
						}
						else if(aclUsersUser == null && (rightsHashUA == USER_GROUP_ALIAS && sRightsUA.endsWith(" (Alias)"))) 
						{
							USERS_STATIC = aclUsersUser = acl.principal();
							System_out_println("USERS group found: "+sRightsUA, forceOutput);
						}
					}
				}
				catch(Exception e)
				{ // nothing to do, continue
					System_out_println("\r\nFailure on UA processing: "+e.getMessage(), forceOutput);
				}
			}
			
			//read only access for users
			if(aclUsersUser!=null && leaveOneOnly){
				aclist.add(AclEntry.newBuilder()
						.setType(AclEntryType.ALLOW)
						.setPrincipal(aclUsersUser)
						.setFlags(AclEntryFlag.DIRECTORY_INHERIT,AclEntryFlag.FILE_INHERIT) 
						.setPermissions(
								//read
								AclEntryPermission.READ_DATA,
								AclEntryPermission.READ_NAMED_ATTRS,
								AclEntryPermission.READ_ATTRIBUTES,
								AclEntryPermission.READ_ACL,
								AclEntryPermission.SYNCHRONIZE) 
								.build()
								);
				++curLength;
				objectsChanged=true;
			}
			
			//read only access for everyone
			if(aclEveryoneUser!=null && leaveOneOnly){
				aclist.add(AclEntry.newBuilder()
						.setType(AclEntryType.ALLOW)
						.setPrincipal(aclEveryoneUser)
						.setFlags(AclEntryFlag.DIRECTORY_INHERIT,AclEntryFlag.FILE_INHERIT) 
						.setPermissions(
								//read
								AclEntryPermission.READ_DATA,
								AclEntryPermission.READ_NAMED_ATTRS,
								AclEntryPermission.READ_ATTRIBUTES,
								AclEntryPermission.READ_ACL,
								AclEntryPermission.SYNCHRONIZE) 
								.build()
								);
				++curLength;
				objectsChanged=true;
			}

			// Console runs are dry runs unless args[4] is FORCE. Turning forceOutput off enables
			// the write and also stops further printing.
			if(forceOutput && args.length > 4 && args[4].equals("FORCE")){
				System_out_println("Try to set anyway: "+curLength, forceOutput);
				forceOutput = false;
			}
			// mainDirect always passes false here, so its runs write whenever something changed.
			if(!forceOutput && curLength > 0){ //the ACL is only written when output is not forced
				if(objectsChanged)
					view.setAcl(aclist); //set only ALLOW permissions listed
			}
		}else{
			System_out_println("SYSTEM or Administrators groups not found: admin> "+aclAdminUser+" system> "+aclSystemUser, forceOutput);
		}
	}

	/**
	 * Proves that an ACL naming the given SYSTEM and admin principals can be written to a fresh
	 * folder in the temp directory and read back with both, and that the folder can then be
	 * deleted. A pass is cached, so the test runs once per JVM. On failure, fn is reused to carry
	 * a numbered reason from 1 to 6 into the log.
	 */
	@SuppressWarnings("unchecked")
	private static boolean userHasRights(UserPrincipal admins, UserPrincipal system,boolean forceOutput)
	{
		if(MAIN_ACCESS_FAILURE == 2)
			return true;	//already checked, give it a pass immediately
			
		String fn;
		// With no temp directory property, the folder is created relative to the working
		// directory.
		if((fn=System.getProperty("java.io.tmpdir"))==null)
			fn = "";
		
		if(fn.length() > 0 && !fn.endsWith(File.separator))
			fn += File.separator;
		
		//test directory
		String deleteDir = fn + "dummyFolderDelTemp";
		File f;
		// A folder left by an earlier run is deleted first. If it survives, the check fails with
		// reason 1.
		if((f = new File(deleteDir)).exists())
		{
			try
			{
				f.delete();
			}
			catch (Throwable ex) {
			}
		}
		
		System_out_println(f.exists()+" temp folder: "+deleteDir, forceOutput);

		if(!f.exists())
		{
			try
			{
				if(!createHomeDir(deleteDir))
				{
					fn="2 createHomedir failed";
				}
				else
				{
					AclFileAttributeView view = Files.getFileAttributeView(Paths.get(deleteDir), AclFileAttributeView.class);
	
					List<AclEntry> aclist;
					
					Object objects[] = (aclist = (List<AclEntry>)view.getAcl()).toArray();
		
					// Logs the folder's default ACL only, for diagnosis.
					if(objects.length > 0)
					{
						for(int icnt=0;icnt<objects.length;icnt++)
						{
							AclEntry acl = (AclEntry)objects[icnt];
							int rightsHash=	acl.principal().hashCode();
					
							String strPrincipal = acl.principal().toString();
							System_out_println("\r\nRIGHTS CHECK BEFORE PrincipalName: "+strPrincipal+" hashCode: "+rightsHash +" and "+(icnt+1) + " of "+ objects.length, forceOutput);			
						}						
					}
					// Replaces the folder's whole ACL with exactly two full-control entries,
					// SYSTEM first.
					aclist.clear();
					aclist.add(0, 
							AclEntry.newBuilder()
					.setType(AclEntryType.ALLOW)
					.setPrincipal(system)
					.setFlags(AclEntryFlag.DIRECTORY_INHERIT,AclEntryFlag.FILE_INHERIT) 
					.setPermissions(
							AclEntryPermission.READ_DATA,
							AclEntryPermission.WRITE_DATA,
							AclEntryPermission.APPEND_DATA,
							AclEntryPermission.READ_NAMED_ATTRS,
							AclEntryPermission.WRITE_NAMED_ATTRS,
							AclEntryPermission.EXECUTE,
							AclEntryPermission.READ_ATTRIBUTES,
							AclEntryPermission.WRITE_ATTRIBUTES,
							AclEntryPermission.DELETE,
							AclEntryPermission.READ_ACL,
							AclEntryPermission.DELETE_CHILD,
							AclEntryPermission.WRITE_ACL,
							AclEntryPermission.WRITE_OWNER,
							AclEntryPermission.SYNCHRONIZE)
							.build()
							);
					aclist.add(
							AclEntry.newBuilder()
					.setType(AclEntryType.ALLOW)
					.setPrincipal(admins)
					.setFlags(AclEntryFlag.DIRECTORY_INHERIT,AclEntryFlag.FILE_INHERIT) 
					.setPermissions(
							AclEntryPermission.READ_DATA,
							AclEntryPermission.WRITE_DATA,
							AclEntryPermission.APPEND_DATA,
							AclEntryPermission.READ_NAMED_ATTRS,
							AclEntryPermission.WRITE_NAMED_ATTRS,
							AclEntryPermission.EXECUTE,
							AclEntryPermission.READ_ATTRIBUTES,
							AclEntryPermission.WRITE_ATTRIBUTES,
							AclEntryPermission.DELETE,
							AclEntryPermission.READ_ACL,
							AclEntryPermission.DELETE_CHILD,
							AclEntryPermission.WRITE_ACL,
							AclEntryPermission.WRITE_OWNER,
							AclEntryPermission.SYNCHRONIZE)
							.build()
							);
					
			        view.setAcl(aclist);

			        view = Files.getFileAttributeView(Paths.get(deleteDir), AclFileAttributeView.class);
			        aclist = (List<AclEntry>)view.getAcl();
			        objects = aclist.toArray();
	        		if(objects.length<=0)
	        			fn="4 length of rights zero";
	        		else
	        		{
	        			int has=0;

	        			for(int icnt=0;icnt<objects.length;icnt++)
						{
							AclEntry acl = (AclEntry)objects[icnt];

							int rightsHash=	acl.principal().hashCode();

							String strPrincipal = acl.principal().toString();

							// Counts entries read back by hash code and needs at least two. SYSTEM
							// and admins once each gives 2 and passes, while one alone fails with
							// "5 length of succeed: 1".
							if(rightsHash == admins.hashCode() || rightsHash == system.hashCode())
								has++;
		        				
							System_out_println("\r\nRIGHTS CHECK AFTER PrincipalName: "+strPrincipal+" hashCode: "+rightsHash +" and "+(icnt+1) + " of "+ objects.length, forceOutput);			
						}						
						if(has<=1)
							fn="5 length of succeed: "+has;
	        			else
	        			{
	        				if(f.exists())
	        				{
	        					try {f.delete();}
	        					catch(Throwable ex) {}
	        				}

	        				// The pass is recorded only after the folder is gone, so a leftover
	        				// folder cannot block the next run.
	        				if(!f.exists())
	        				{
	        					MAIN_ACCESS_FAILURE = 2; //rights check passed
	        					return true;
	        				}
	        				fn = "6 failed to delete temp folder";
	        			}
					}
				}
			}
			catch(Exception e)
			{
				fn = "3 "+e.getMessage();
			}
		}
		else
			fn = "1 Dir still exists and undeletable";
	
		// Every failure path ends here: the flag is set and the folder is removed if possible.
		MAIN_ACCESS_FAILURE = 1;
		if(f.exists())
		{
			try {f.delete();}
			catch(Throwable ex) {}
		}

		System_out_println("Failed with user rights: "+fn, forceOutput);
		return false;
	}
	
    //removes a non-directory file with the same name before creating the directory
	private static boolean createHomeDir(String appHome)
	{
		// A null or blank path returns false at once.
		if((appHome = ((appHome == null || appHome.trim().length()==0) ? null : appHome)) != null)
		{
			
			//check directory path and create home dir if not exists before continue
			if(!appHome.endsWith(File.separator))
				appHome += File.separator;

			try
			{
                // The separator is added and then one trailing character removed, so "C:\tmp\x"
                // and "C:\tmp\x\" both give the directory "C:\tmp\x".
                File dir = new File(appHome.substring(0, appHome.length() - 1));    //path without the trailing separator
                if(dir.exists() && !dir.isDirectory()) {
                    try{dir.delete();} catch (Throwable ex) {}
                }
				if(!dir.exists())
				{
					try
					{
                        // The return value of mkdirs is ignored; success is judged only by whether
                        // the directory exists afterwards.
                        dir.mkdirs();   //create the complete path
					}
					catch(Throwable ex)
					{
						return false;       
					}
				}
				if(dir.exists())
				{
					return true;
				}
			}
			catch(Throwable th)
			{
				return false;
			}
		}
		return false;
	}

    /**
     * With whichSystem at 0, neither handler runs and the call returns quietly.
     */
    private static void setPermissions(String path, boolean forceOutput, String[] args) throws IOException 
    {
    	Path p2;
    	
    	if((p2 = Paths.get(path)) == null)
    		return;

    	if(whichSystem == 1) //windows
    		setWindowsPermissions(p2, forceOutput, args);
    	else if(whichSystem == 2) //posix
    		setUnixPermissions(p2);
    }
    
    /**
     * Returns {status, log}, where status is MAIN_ACCESS_FAILURE. After a failed rights check it
     * returns status 1 with an empty log and does not touch the path. Errors are only added to the
     * returned log, which is then emptied.
     */
    public static Object mainDirect(String[] args){
    	Object values[] = new Object[2];

    	if(MAIN_ACCESS_FAILURE == 1)
    	{
    		values[0] = MAIN_ACCESS_FAILURE;
    		values[1] = "";
    		return values;    		
    	}
    	
	    if (args.length > 0) {
	        try
	        {
	        	setPermissions(args[0], false, args);
	        }catch(Exception e){
	        	System_out_println("Failed to set permissions: "+e, false);
	        }
	    }
    	
    	values[0] = MAIN_ACCESS_FAILURE;
    	values[1] = lastFinalString;
    	lastFinalString = "";
    	
    	return values;
    }
    
    /**
     * Prints every log line. ACL changes stay a dry run unless args[4] is FORCE, while on POSIX
     * the owner-only bits are always applied.
     */
    public static void main(String[] args) 
    {
	    if (args.length > 0) {
	        try
	        {
	        	setPermissions(args[0], true, args);
	        }catch(Exception e){
	        	e.printStackTrace(System.out);
	        }
	    }
    }
}
