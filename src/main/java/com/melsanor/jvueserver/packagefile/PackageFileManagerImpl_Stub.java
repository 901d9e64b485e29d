/*
 * Forwards each PackageFileManager operation to a remote server object through RMI's RemoteRef.
 * When the class is initialized, the static block at the end looks up one java.lang.reflect.Method
 * per interface operation, filling the static Class fields as a cache so each type is loaded once.
 * Each public method then passes its cached Method, its arguments in the declared parameter order
 * and a fixed long hash to ref.invoke, and casts or unboxes the Object it gets back. All methods
 * share one exception pattern: runtime, remote and declared application exceptions pass through
 * unchanged, and anything else is wrapped in UnexpectedException. If a lookup fails, class
 * initialization fails, and no instance can be used.
 */
package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.HashMap;
import java.util.Map;

/**
 * Client-side proxy for PackageFileManager: every interface method packs its arguments into an
 * Object array and forwards them through the RemoteRef, then casts the returned Object back to the
 * declared type.
 */
public final class PackageFileManagerImpl_Stub extends RemoteStub implements PackageFileManager, Remote {
   /**
    * Changing this value breaks deserialization of stubs written with the current value.
    */
   private static final long serialVersionUID = 2L;
   /**
    * Each Method field is assigned once, in the static initializer, and is only read afterward:
    * the public method of the same name hands it to ref.invoke. The field and the hash constant in
    * that method must describe the same signature.
    */
   private static Method createPackageFileMethod;
   private static Method deletePropertyObjectMethod;
   private static Method getBaseFileMethod;
   private static Method getBaseFileDocIDMethod;
   private static Method getIntelliStampImageFileMethod;
   private static Method getMarkupDataMethod;
   private static Method getMarkupListMethod;
   private static Method getMarkupNameMethod;
   private static Method getMarkupPolicyMethod;
   private static Method getMetaFileNameMethod;
   private static Method getPropertiesMethod;
   private static Method getRenditionFileMethod;
   private static Method getRenditionFileNameMethod;
   private static Method getResourceInfosMethod;
   private static Method getXRefFileMethod;
   private static Method getXrefsMethod;
   private static Method isMetafileIncludedMethod;
   private static Method isPackageFileMethod;
   private static Method removeAuthorizationMethod;
   private static Method saveMarkupMethod;
   private static Method setAuthorizationMethod;
   private static Method setPropertiesMethod;
   private static Method updatePackageFileMethod;
   /**
    * These Class fields cache the lookups made in the static initializer so each class is resolved
    * once; they start null and are filled on first use.
    */
   static Class packageFileManagerClass = null;
   /**
    * These explicit null initializers run before the static block below, because static
    * initializers execute in textual order. If the block were moved above them, these assignments
    * would run afterward and reset the cached Class objects to null. The PackageFileInfo class is
    * needed only by the createPackageFile lookup.
    */
   static Class packageFileInfoClass = null;
   /**
    * String is used by every lookup except removeAuthorization, setAuthorization and
    * updatePackageFile, which take no String parameter.
    */
   static Class stringClass = null;
   /**
    * SessionID is used by every lookup except createPackageFile and isPackageFile.
    */
   static Class sessionIdClass = null;
   /**
    * DocID is needed by the deletePropertyObject, getMarkupData and setAuthorization lookups.
    */
   static Class docIdClass = null;
   /**
    * The single Property class is used by the deletePropertyObject, getMarkupData, getMarkupName
    * and saveMarkup lookups. The array form is cached separately, in propertyArrayClass.
    */
   static Class propertyClass = null;
   /**
    * HashMap is used only by the getMarkupPolicy lookup.
    */
   static Class hashMapClass = null;
   /**
    * Property[] is shared by the getProperties and setProperties lookups. The second lookup finds
    * it already cached by the first.
    */
   static Class propertyArrayClass = null;
   /**
    * byte[] is used only by the saveMarkup lookup.
    */
   static Class byteArrayClass = null;
   /**
    * Authorization is used only by the setAuthorization lookup.
    */
   static Class authorizationClass = null;
   /**
    * PackageFileUpdateInfo is used only by the updatePackageFile lookup.
    */
   static Class packageFileUpdateInfoClass = null;

   /**
    * The RemoteRef carries the connection to the exported server object; every call below goes
    * through it.
    */
   public PackageFileManagerImpl_Stub(RemoteRef ref) {
      // RemoteStub stores the reference in the inherited ref field, which every method below reads
      // as this.ref; the stub keeps no other per-instance state.
      super(ref);
   }

   /**
    * Converts a missing class into NoClassDefFoundError, an Error, so it can escape the static
    * initializer, which cannot throw checked exceptions.
    */
   static Class classForName(String className) {
      try {
         // Class.forName loads and initializes the named class through this class's loader. For
         // array names such as "[B" it returns the matching array class.
         Class cls = Class.forName(className);
         return cls;
      } catch (ClassNotFoundException e) {
         // Only the message is carried over; the ClassNotFoundException is not attached as a
         // cause, so its stack trace is lost.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * The catch clauses below rethrow RuntimeException, RemoteException and VueRemoteException
    * unchanged because callers expect those; any other checked exception is wrapped in
    * UnexpectedException. The order matters: the final Exception clause must stay last, or it
    * would swallow the specific ones.
    */
   public boolean deletePropertyObject(SessionID sessionId, DocID docId, String fileName, Property property) throws VueRemoteException, RemoteException {
      // Anything thrown by invoke, or by the cast and unboxing of its result, is sorted by the
      // catch clauses that follow.
      try {
         // The long constant is the method hash the server side uses to pick the target method; it
         // must match the server's value for this exact signature, or the call fails on the remote
         // side.
         Object result = this.ref.invoke(this, deletePropertyObjectMethod, new Object[]{sessionId, docId, fileName, property}, 3736024889791200538L);
         // A boolean result comes back boxed as a Boolean; unboxing a null result would throw
         // NullPointerException here.
         return ((Boolean)result).booleanValue();
      } catch (RuntimeException e) {
         // A ClassCastException from an unexpected result type, or the NullPointerException from
         // unboxing a null reply, reaches the caller unchanged here rather than being wrapped as
         // undeclared.
         throw e;
      } catch (RemoteException e) {
         // Every interface method declares RemoteException, so communication failures raised by
         // invoke are passed on as they are.
         throw e;
      } catch (VueRemoteException e) {
         // This clause sits before the Exception clause, so a VueRemoteException reaches the
         // caller as itself instead of inside an UnexpectedException.
         throw e;
      } catch (Exception e) {
         // Reached only by checked exceptions that the interface method does not declare.
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public String getBaseFile(SessionID sessionId, String fileName) throws VueRemoteException, RemoteException {
      try {
         // The arguments are the session first and the file name second, matching the parameter
         // order of the getBaseFile lookup.
         Object result = this.ref.invoke(this, getBaseFileMethod, new Object[]{sessionId, fileName}, -9018235364274103513L);
         // A null reply passes the cast and is returned as null. A non-String reply throws
         // ClassCastException, which the first catch clause rethrows.
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (VueRemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public byte[] getMarkupData(SessionID sessionId, DocID docId, String fileName, Property property) throws VueRemoteException, RemoteException {
      try {
         // The four arguments are sent in the order SessionID, DocID, String, Property, the order
         // of the Class array used for this lookup.
         Object result = this.ref.invoke(this, getMarkupDataMethod, new Object[]{sessionId, docId, fileName, property}, 2381911206533615830L);
         // The cast must match the remote return type exactly; a reply holding any other array
         // type fails here with ClassCastException.
         return (byte[])result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (VueRemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * This method declares no VueRemoteException, so that type is not listed separately here; if
    * the server threw one, it would arrive wrapped in UnexpectedException.
    */
   public String getMetaFileName(SessionID sessionId, String fileName) throws RemoteException {
      try {
         // Same two-argument shape as getBaseFile; only the Method object and the hash select
         // getMetaFileName on the server.
         Object result = this.ref.invoke(this, getMetaFileNameMethod, new Object[]{sessionId, fileName}, -2359059090743538596L);
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public String getIntelliStampImageFile(SessionID sessionId, String fileName, String imageName) throws RemoteException {
      try {
         // The two String arguments are told apart only by position: fileName first, imageName
         // second. Swapping them would still compile and would reach the server with the values
         // reversed.
         Object result = this.ref.invoke(this, getIntelliStampImageFileMethod, new Object[]{sessionId, fileName, imageName}, -1749864764639249967L);
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * The params argument is declared as HashMap, not Map, because the looked-up signature uses
    * java.util.HashMap; passing another Map type would not compile against this signature.
    */
   public MarkupPolicy getMarkupPolicy(SessionID sessionId, String fileName, HashMap params) throws VueRemoteException, RemoteException {
      try {
         // The HashMap is serialized as part of the request, so all of its keys and values must be
         // serializable. If they are not, RMI reports the failure as a MarshalException, which is
         // a RemoteException and is rethrown by the second clause.
         Object result = this.ref.invoke(this, getMarkupPolicyMethod, new Object[]{sessionId, fileName, params}, 4835503011654014780L);
         // A null reply is returned as null; it is not turned into a default policy here.
         return (MarkupPolicy)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (VueRemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * A void remote method; the invoke result is ignored.
    */
   public void removeAuthorization(SessionID sessionId) throws RemoteException {
      try {
         // The argument array holds a single element, because the SessionID is the only value this
         // call sends.
         this.ref.invoke(this, removeAuthorizationMethod, new Object[]{sessionId}, 1733519517226811528L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Property getMarkupList(SessionID sessionId, String fileName) throws RemoteException {
      try {
         // The reply is cast to a single Property, not an array, following the declared return
         // type.
         Object result = this.ref.invoke(this, getMarkupListMethod, new Object[]{sessionId, fileName}, 1692698346998506215L);
         return (Property)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public DocID getBaseFileDocID(SessionID sessionId, String fileName) throws RemoteException {
      try {
         // The DocID returned here is the deserialized copy from the reply, unrelated to any DocID
         // the caller already holds.
         Object result = this.ref.invoke(this, getBaseFileDocIDMethod, new Object[]{sessionId, fileName}, -1244288955400445576L);
         return (DocID)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public PAN_RESOURCEINFO[] getResourceInfos(SessionID sessionId, String fileName) throws RemoteException {
      try {
         // Array casts check the runtime component type: a reply typed as Object[] would throw
         // ClassCastException even if every element were a PAN_RESOURCEINFO.
         Object result = this.ref.invoke(this, getResourceInfosMethod, new Object[]{sessionId, fileName}, 8228984628121289021L);
         return (PAN_RESOURCEINFO[])result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public String getMarkupName(SessionID sessionId, String fileName, Property property) throws RemoteException {
      try {
         // The Property goes third, after the file name, as in the getMarkupName lookup, which
         // lists String before Property.
         Object result = this.ref.invoke(this, getMarkupNameMethod, new Object[]{sessionId, fileName, property}, 4514757635604707255L);
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public String getRenditionFile(SessionID sessionId, String fileName) throws RemoteException {
      try {
         // getRenditionFile and getRenditionFileName take identical arguments. Only the Method
         // field and the hash passed here decide which server method runs.
         Object result = this.ref.invoke(this, getRenditionFileMethod, new Object[]{sessionId, fileName}, -4792599403166603733L);
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public String getRenditionFileName(SessionID sessionId, String fileName) throws RemoteException {
      try {
         // The hash here differs from the one in getRenditionFile. Copying one method's constant
         // into the other would make the server pick the wrong operation or reject the call.
         Object result = this.ref.invoke(this, getRenditionFileNameMethod, new Object[]{sessionId, fileName}, 7321213036787976683L);
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Map getXrefs(SessionID sessionId, String fileName) throws RemoteException {
      try {
         // The raw Map comes back without any check on its entries. Their key and value types are
         // whatever the server serialized, and a wrong assumption only fails later, when the
         // caller reads an entry.
         Object result = this.ref.invoke(this, getXrefsMethod, new Object[]{sessionId, fileName}, 6024202548230068572L);
         return (Map)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * Unlike most methods here, this one takes no SessionID; the argument order must match the
    * Class array used for its lookup.
    */
   public String createPackageFile(PackageFileInfo info, String fileName) throws RemoteException {
      try {
         // The PackageFileInfo comes first and the file name second, in the order of the Class
         // array for createPackageFile.
         Object result = this.ref.invoke(this, createPackageFileMethod, new Object[]{info, fileName}, 6778140918019059343L);
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public boolean isMetafileIncluded(SessionID sessionId, String fileName) throws RemoteException {
      try {
         Object result = this.ref.invoke(this, isMetafileIncludedMethod, new Object[]{sessionId, fileName}, 8767911887002080340L);
         // The reply arrives as a boxed Boolean. A null reply makes booleanValue throw
         // NullPointerException, which the RuntimeException clause rethrows.
         return ((Boolean)result).booleanValue();
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public String getXRefFile(SessionID sessionId, String fileName, String xrefName) throws RemoteException {
      try {
         // xrefName follows fileName as the third argument; both are Strings, so only their
         // position tells them apart.
         Object result = this.ref.invoke(this, getXRefFileMethod, new Object[]{sessionId, fileName, xrefName}, -1093119515580171074L);
         return (String)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * All five arguments, including the byte array, are sent in the order of the signature looked
    * up with "[B" as the last parameter type.
    */
   public boolean saveMarkup(SessionID sessionId, String fileName, String markupName, Property property, byte[] data) throws RemoteException {
      try {
         // The data array is serialized in full into the request, so its length adds directly to
         // the size of the call.
         Object result = this.ref.invoke(this, saveMarkupMethod, new Object[]{sessionId, fileName, markupName, property, data}, 4618893565770040687L);
         // The boolean result is unboxed the same way as in deletePropertyObject, and a null reply
         // fails the same way.
         return ((Boolean)result).booleanValue();
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * The only call with a single argument; no SessionID is passed.
    */
   public boolean isPackageFile(String fileName) throws VueRemoteException, RemoteException {
      try {
         // The argument array holds only the file name, matching the single-String lookup for
         // isPackageFile.
         Object result = this.ref.invoke(this, isPackageFileMethod, new Object[]{fileName}, -1809703266051923176L);
         return ((Boolean)result).booleanValue();
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (VueRemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * Both the argument and the result are Property arrays; the lookup uses the array class name
    * "[Lcom.melsanor.core.Property;".
    */
   public Property[] getProperties(SessionID sessionId, Property[] properties, String fileName) throws VueRemoteException, RemoteException {
      try {
         // The Property[] argument is serialized whole; the array the caller gets back is a
         // separate array built from the reply.
         Object result = this.ref.invoke(this, getPropertiesMethod, new Object[]{sessionId, properties, fileName}, -9108176359801363704L);
         // The cast requires a reply whose runtime type is Property[], for the same reason as the
         // PAN_RESOURCEINFO[] cast.
         return (Property[])result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (VueRemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void setAuthorization(SessionID sessionId, DocID docId, Authorization authorization) throws RemoteException {
      try {
         // Any reply value is discarded; completing without an exception is the only sign of
         // success the caller gets.
         this.ref.invoke(this, setAuthorizationMethod, new Object[]{sessionId, docId, authorization}, 4787998480400732795L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void setProperties(SessionID sessionId, Property[] properties, String fileName) throws RemoteException {
      try {
         // This sends the same argument shape as getProperties but is a separate remote method,
         // chosen by its own Method field and hash.
         this.ref.invoke(this, setPropertiesMethod, new Object[]{sessionId, properties, fileName}, 1374582451194363246L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public boolean updatePackageFile(SessionID sessionId, PackageFileUpdateInfo info) throws VueRemoteException, RemoteException {
      try {
         // Two arguments: the session and the PackageFileUpdateInfo, in that order.
         Object result = this.ref.invoke(this, updatePackageFileMethod, new Object[]{sessionId, info}, -4035912314128154721L);
         // A false reply is returned as false. Only a thrown exception, not the boolean, reaches
         // the caller through the catch clauses.
         return ((Boolean)result).booleanValue();
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (VueRemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   // Resolves the remote interface methods once, for use by the invocations above.
   static {
      // Each Method is looked up by name and exact parameter types on PackageFileManager; if the
      // interface changes a signature, getMethod throws and class loading fails with
      // NoSuchMethodError, so these types must track the interface exactly.
      try {
         // Each class reference checks its cache field first and calls classForName only while
         // that field is null. This line loads PackageFileManager, and every later line reuses it.
         // A NoClassDefFoundError from classForName is an Error, so the NoSuchMethodException
         // clause below does not catch it and it escapes the initializer as is.
         createPackageFileMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("createPackageFile", new Class[]{(packageFileInfoClass != null ? packageFileInfoClass : (packageFileInfoClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileInfo"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // This is the first lookup that needs SessionID, DocID and Property, so those cache
         // fields are filled here and read by the lookups below.
         deletePropertyObjectMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("deletePropertyObject", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), (docIdClass != null ? docIdClass : (docIdClass = classForName("com.melsanor.core.DocID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), (propertyClass != null ? propertyClass : (propertyClass = classForName("com.melsanor.core.Property")))});
         getBaseFileMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getBaseFile", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         getBaseFileDocIDMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getBaseFileDocID", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // String appears twice because the method has two String parameters; the second
         // occurrence finds stringClass already set.
         getIntelliStampImageFileMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getIntelliStampImageFile", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         getMarkupDataMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getMarkupData", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), (docIdClass != null ? docIdClass : (docIdClass = classForName("com.melsanor.core.DocID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), (propertyClass != null ? propertyClass : (propertyClass = classForName("com.melsanor.core.Property")))});
         getMarkupListMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getMarkupList", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         getMarkupNameMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getMarkupName", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), (propertyClass != null ? propertyClass : (propertyClass = classForName("com.melsanor.core.Property")))});
         // getMethod matches parameter types exactly, so this lookup succeeds only if the
         // interface declares the third parameter as HashMap itself, not Map.
         getMarkupPolicyMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getMarkupPolicy", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), hashMapClass != null ? hashMapClass : (hashMapClass = classForName("java.util.HashMap"))});
         getMetaFileNameMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getMetaFileName", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // "[Lcom.melsanor.core.Property;" is the JVM binary name for Property[], which is the
         // form Class.forName accepts for array types.
         getPropertiesMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getProperties", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), propertyArrayClass != null ? propertyArrayClass : (propertyArrayClass = classForName("[Lcom.melsanor.core.Property;")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // getRenditionFile and the next line's getRenditionFileName use identical parameter
         // arrays; only the name string tells the two lookups apart.
         getRenditionFileMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getRenditionFile", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         getRenditionFileNameMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getRenditionFileName", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         getResourceInfosMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getResourceInfos", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // getMethod is case-sensitive, so "getXRefFile" here and "getXrefs" on the next line must
         // keep their exact capitalization to be found.
         getXRefFileMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getXRefFile", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         getXrefsMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("getXrefs", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         isMetafileIncludedMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("isMetafileIncluded", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // The Class array has a single element, because isPackageFile takes only a String and no
         // SessionID.
         isPackageFileMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("isPackageFile", new Class[]{stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // The only lookup whose Class array holds just SessionID.
         removeAuthorizationMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("removeAuthorization", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID")))});
         // "[B" is the JVM binary name for byte[].
         saveMarkupMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("saveMarkup", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), (propertyClass != null ? propertyClass : (propertyClass = classForName("com.melsanor.core.Property"))), byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B"))});
         // Authorization is loaded here for the first and only time.
         setAuthorizationMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("setAuthorization", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), (docIdClass != null ? docIdClass : (docIdClass = classForName("com.melsanor.core.DocID"))), authorizationClass != null ? authorizationClass : (authorizationClass = classForName("com.melsanor.core.Authorization"))});
         // propertyArrayClass was already filled by the getProperties lookup above, so no second
         // classForName call happens for Property[].
         setPropertiesMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("setProperties", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), propertyArrayClass != null ? propertyArrayClass : (propertyArrayClass = classForName("[Lcom.melsanor.core.Property;")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
         // The last lookup; once it returns, every Method field is non-null and the class finishes
         // initializing.
         updatePackageFileMethod = (packageFileManagerClass != null ? packageFileManagerClass : (packageFileManagerClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileManager"))).getMethod("updatePackageFile", new Class[]{(sessionIdClass != null ? sessionIdClass : (sessionIdClass = classForName("com.melsanor.core.SessionID"))), packageFileUpdateInfoClass != null ? packageFileUpdateInfoClass : (packageFileUpdateInfoClass = classForName("com.melsanor.jvueserver.packagefile.PackageFileUpdateInfo"))});
      } catch (NoSuchMethodException e) {
         // The cause is dropped; only this fixed message reports which lookup failed, and the stub
         // class then cannot be used at all.
         throw new NoSuchMethodError("stub class initialization failed");
      }
   }
}
