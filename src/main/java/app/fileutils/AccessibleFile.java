package app.fileutils;


import android.os.Environment;

import java.io.File;
import java.io.IOException;

import info.ellefen.logging.AppLogger;
import app.error.AppException;
import app.error.AppRuntimeException;
import app.error.ArchiveException;
import app.error.RootAccessException;

/**
 * Класс для работы с файлом с учетом прав доступа и теневого пути,
 * доступного через ROOT.
 */
public final class AccessibleFile
{
    /**
     * Внутренний указатель на тот файл, с которым мы работаем
     */
    private File file = null;
    
    /**
     * Теневой путь файла, используемый при наличии ROOT, когда Android
     * показывает каталоги внешнего хранилища под другими путями.
     * 
     * Например, каталог {@code /storage/emulated/0} доступен также как
     * {@code /data/media/0}.
     * 
     * Если теневой путь найден, то операции с файлом выполняются через него.
     */
    private File mirrorFile = null;
    
    /**
     * Ссылка на объект логирования
     */
    private AppLogger logger = null;
    
    /**
     * Конструктор. Сохраняет путь к файлу и пытается найти его теневой путь.
     * 
     * @param p_log_obj Обязательный объект логирования
     * @param path Обязательное непустое значение пути
     * @throws ArchiveException при ошибке создания объекта
     */
    public AccessibleFile(AppLogger p_log_obj, String path) throws NullPointerException, IllegalArgumentException, ArchiveException
    {	
	
    	/*
    	 * Проверим корректность переданных аргументов
    	 */
    	if(p_log_obj == null) throw new IllegalArgumentException("Не передан объект логирования.");
	
    	if(path == null || path.equals("")) throw new IllegalArgumentException("Не передан путь.");
    	
    	/*
    	 * Объявляем поле, отвечающее за логирование в этом классе
    	 */
    	logger = p_log_obj;
    	
    	// The logger is muted for the whole constructor and the previous state is restored in
    	// finally, so an exception does not leave logging switched off.
    	boolean vIsLogEn = p_log_obj.isEnabled();
    	p_log_obj.setEnabled(false);
    	
	// Сохраняем путь и ищем теневой путь
	try
	{
	     // Сохраняем путь для файла.
	    file = new File(path);
	    
	    /*
	     * Проверяем, есть ли у файла теневой путь
	     */
	    resolveMirror(path);
	    	        
	}
	catch(OutOfMemoryError e)
	{
	    throw e;
	}
		catch(Exception e)
		{	
			// On any failure both paths are cleared, so the object never keeps a half-set state.
			String msg = "Ошибка создания объекта ФАЙЛ: "+e;
			file = null;
			mirrorFile = null;
			
			throw new ArchiveException(msg);
		}
		finally
		{
			p_log_obj.setEnabled(vIsLogEn);
		}
    }
    
    /**
     * Ищет теневой путь файла: путь внешнего хранилища заменяется на
     * соответствующий путь в каталоге данных ({@code /data/media}). Работает
     * только при наличии ROOT. Если теневой файл доступен хуже исходного,
     * mirrorFile сбрасывается в null.
     * 
     * @param path_ путь, для которого ищется тень
     */
    public final void resolveMirror(String path_)
    {
    	// Without a logger there is no way to check for ROOT, so the path stays as it is.
    	if(this.logger == null) return;
    	
    	if(!this.logger.isRooted()) return;
    	
	  	String vExternalPackageDirectoryString;
	  	String vCurrentDataDirectoryString;
	  	
	  	/*
	  	 * Берем внешний каталог и, пока он оканчивается на /0, убираем
	  	 * этот хвост
	  	 */
	  	vExternalPackageDirectoryString = Environment.getExternalStorageDirectory().getAbsolutePath();
	  	
	  	if(vExternalPackageDirectoryString!=null)
	  	{
		  	// The loop removes every trailing "/0". For example "/storage/emulated/0" becomes
		  	// "/storage/emulated", and "/x/0/0" becomes "/x".
		  	while
		  	(
		  		vExternalPackageDirectoryString.endsWith("/0")
		  	)
		  		vExternalPackageDirectoryString=
		  			vExternalPackageDirectoryString.substring(0,vExternalPackageDirectoryString.length()-2);
	  	}
	  	else
	  	{
	  		vExternalPackageDirectoryString = "/storage/emulated";
	  	}
	  	
	  	// Берем внутренний каталог данных
	  	
	  	vCurrentDataDirectoryString = Environment.getDataDirectory().getAbsolutePath();
	  	if(vCurrentDataDirectoryString!=null)
	  		vCurrentDataDirectoryString += "/media";
	  	else
	  		vCurrentDataDirectoryString="/data/media";
	  	// The replacement covers every occurrence of the prefix, not only the start. For example
	  	// "/storage/emulated/0/a.txt" becomes "/data/media/0/a.txt", because the "/0" stays in the
	  	// path.
	  	String vNewName = path_.replace(vExternalPackageDirectoryString,vCurrentDataDirectoryString);
	  	
	  	// Если полученное имя отличается от исходного, то двигаемся дальше,
	  	// иначе тени нет
	  	if(vNewName.equals(path_))
	  	{
	  		if(logger!=null)
	  			logger.logDebug(this,"Не обнаружен теневой файл: "+vNewName);
	  		return;
	  	}
	  	else
	  	{
	  		// Проверим права на чтение и запись
	  		mirrorFile = new File(vNewName);
	        
	        // The shadow path is dropped only when both files exist and it gives less access. If
	        // either file is missing, the shadow path is always kept.
	        if(file.exists() && mirrorFile.exists())
	        {
	        	// Теневой путь не используется, если он доступен хуже исходного
	            if(!mirrorFile.canRead() && file.canRead())
		            mirrorFile = null;
	            
	            // A shadow path that cannot be written is dropped only if the original path can be
	            // both read and written.
	            if(mirrorFile!=null && !mirrorFile.canWrite() && file.canRead() && file.canWrite())
		            mirrorFile = null;
	        }
	  	}    	
    }
    
    /**
     * Проверяет, есть ли права на чтение и запись для этого файла или каталога
     * 
     * @return true, если права есть, иначе false
     */
    public final boolean canReadWrite() throws ArchiveException
    {
    	if(this.logger==null)
    		throw new AppRuntimeException(this.logger,"Невозможно использовать объект ЛОГИРОВАНИЕ в функции canReadWrite()");
    	
    	// This method uses the logger without a null check, so the check above must stay before
    	// it.
    	boolean vIsLogEn = logger.isEnabled();
    	logger.setEnabled(false);
    	logger.logTagged("canReadWrite()", "Запущена функция canReadWrite()"+" для файла: "+getPath(true));
    	
    	boolean canwrite=false;
    	
    	try
	    	{
			// Anything on the active path that is not a regular file is treated as a directory,
			// including a path that does not exist. Such a path then fails the test write.
			if(!getActiveFile().isFile())
			{
				logger.logDebug(this,"Обнаружено, что мы имеем дело с директорией.");
				
				// Для каталога запись проверяется созданием тестового файла
	    		try
	    		{
	    			logger.logDebug(this,"Начинаем тестирование директории.");
	    			// The test creates and deletes a real file, so this check changes the disk.
	    			test_directory_writable();
	    			
	    			canwrite=true;
	    		}
	    		catch (AppException e)
	    		{
	    			logger.logError(this, e.toString());
	    			canwrite=false;
	    		}
			}
			else
			{
				logger.logDebug(this,"Обнаружено, что мы имеем дело с файлом.");
				
				int vAccessLevel = this.getAccessLevel();
				
				logger.logDebug(this,"Проверены разрешения на запись файла: "+vAccessLevel);
				
		        // Уровень 2 - файл доступен на чтение и запись
		        if(vAccessLevel == 2)
		        {
		        	canwrite=true;
		        	logger.logDebug(this,"Права доступа к объекту "+getPath(true)+" - доступен для чтения записи.");
		        }
		        else
			        {
			        	logger.logDebug(this,"Права доступа к объекту "+getPath(true)+" - не доступен для чтения записи.");
			        	canwrite=false;
			        }
	    		}
    		}
    	catch(OutOfMemoryError e)
    	{
    		if(logger!=null)
    			logger.handleOutOfMemory(e);
    		// A new OutOfMemoryError is thrown with the text of the original one, so callers
    		// always get this error type.
    		throw new OutOfMemoryError("Нехватка памяти при проверке дескриптора файла на возможность записи: \n"+e);
    	}
    	catch(Throwable e)
    	{
    		throw new ArchiveException("Ошибка проверки дескриптора файла на возможность записи: \n"+e);
    	}
    	finally
    	{
    		logger.setEnabled(vIsLogEn);
    	}

    	return canwrite;
    }
    
    /**
     * Возвращает true, если мы можем читать из каталога или файла.
     * 
     * @return true - разрешение есть, false - разрешения нет
     */
    public final boolean canRead() throws ArchiveException
    {
	
		boolean vIsLogEn=false;
		if(logger!=null)
		{
			vIsLogEn = logger.isEnabled();
			logger.setEnabled(false);
		
			logger.logDebug(this,"Запущена функция canRead");
		}
		
		// Сначала попытаемся прочитать список файлов каталога. Если не
		// получится, будем проверять разрешения
		
		boolean vCanList=false;
		try
		{
		    File vCheckFile = getActiveFile();
		    // Listing only applies to existing directories. For files, or when listFiles returns
		    // null, the access level decides.
		    if(vCheckFile.exists() && vCheckFile.isDirectory())
		    {
		    	vCanList = (vCheckFile.listFiles()!=null);
		    } 
		}
	    catch(OutOfMemoryError e)
	    {
	    	if(logger!=null)
	    		logger.setEnabled(vIsLogEn);
	    	// Logging is turned back on here because this return path skips the finally block
	    	// below.
	    	throw e;
	    }			
		catch(Exception e)
		{
			vCanList=false;
		}
		
		if(vCanList)
		{
			// This return happens before the second try, so it restores logging on its own.
			if(logger!=null)
				logger.setEnabled(vIsLogEn);
			
			return true;
		}

		try
		{
			int vAccessLevel = this.getAccessLevel();
	    
			// Уровень 4 - нет доступа на чтение
			if(vAccessLevel == 4)
			{
				// Only level 4 means no read access. Levels 1 and 2 both allow reading.
				return false;
			}
			
			return true;				
		}
		catch(Exception e)
		{
			// getActiveFile never returns null, so building the message cannot fail on the path.
			throw new ArchiveException("Сбой тестирования на чтение ("+getActiveFile().getAbsolutePath()+") : "+e);
		}
		finally
		{
            if(logger!=null)
                logger.setEnabled(vIsLogEn);
        }
    }
    
    /**
     * Создает новый файл на диске, удаляя прежний, если он был. После
     * создания пытается выдать файлу права на запись.
     * 
     * @return результат {@code File.createNewFile()}
     * @throws ArchiveException при любой ошибке создания файла
     */
    public final boolean createNewFile() throws ArchiveException
    {
		boolean vIsLogEn=false;
		if(logger!=null)
		{
			vIsLogEn = logger.isEnabled();
			logger.setEnabled(false);
		
			logger.logDebug(this,"Запущена функция createNewFile");
		}
		
    	boolean vIsRoot=false;
    	// ROOT status is read before the try so that makeWritable in finally gets it even if
    	// creation fails.
    	if(logger!=null)
    		vIsRoot=logger.isRooted();
    	
    	try
    	{
    		// An existing file is deleted first, so createNewFile always creates a new empty file
    		// instead of returning false.
    		if(exists())
    		{
    			// Удаляем предыдущую версию файла
				if(!delete())
					throw new IOException("Невозможно удалить предыдущий файл.");
				
				if(logger!=null)
					logger.logDebug(this,"Удалена предыдущая версия файла: "+getPath(false));
    		}
    		
    		boolean vFileCreated = false;
    		// The returned flag is only passed back to the caller. Success is judged by exists
    		// below.
    		vFileCreated = getActiveFile().createNewFile();
    		
    		if(!exists())
				throw new IOException("Неудача создания файла "+file.getName());
    		else
    			// Для созданного файла заново ищем теневой путь
    			resolveMirror(getActiveFile().getAbsolutePath());
    		
    		return vFileCreated;
    	}
	    catch(OutOfMemoryError e)
	    {
	    	throw e;
	    }			
    	catch(Throwable e)
    	{
    		throw new ArchiveException("Ошибка создания нового файла "+getPath(true)+": \n"+e);
    	}
    	finally
    	{
    		// This runs after every attempt, including failed ones, so it may try to change rights
    		// on a file that does not exist.
    		if(logger!=null)
    			this.logger.setEnabled(vIsLogEn);
    		
    		try
    		{
    			// В любом случае пытаемся установить право на запись
    			makeWritable(vIsRoot);
    		}
    		catch (Exception e1)
    		{
    			if(logger!=null)
    				logger.logError(this, "Ошибка установки 777 созданному новому файлу: \n" +e1);
    		}
    	}
    }
    
    /**
     * Возвращает токен прав доступа к текущему файлу, полученный через ROOT.
     * 
     * @return текст разрешений
     */
    public final String getFileAccessToken() throws AppException
    {
		boolean vIsLogEn=false;
    	if(logger!=null)
    	{
	    	vIsLogEn = logger.isEnabled();
			logger.setEnabled(false);
		
			logger.logDebug(this,"Запущена функция get_file_access_token");
    	}
    	
    	try
		{
			// Errors from getting the rights are logged and rethrown as AppException.
			// OutOfMemoryError passes through unchanged.
			String vRights = FileUtils.getAccessRights(this.logger,this);
			if(logger!=null)
				logger.logDebug(this,"Токен файла "+file.getName()+" - "+vRights);
			
			return vRights;
    	}
		catch(OutOfMemoryError e)
		{
			throw e;
		}
		catch(Exception e)
		{
			String msg = "Ошибка получения токена файла ("+getPath(true)+"): "+e;
			if(logger!=null) logger.logError(this,msg);
			
			throw new AppException(msg);
		}
    	finally
    	{
    		if(logger!=null)
    			logger.setEnabled(vIsLogEn);
    	}
    }
    
    /**
     * Создает каталог. Если каталог по теневому пути создать не удалось,
     * временно выдает родительскому каталогу права 777 через ROOT,
     * повторяет попытку и восстанавливает прежние права.
     * 
     * @throws java.io.IOException при ошибке создания каталога
     */
    public final void mkdirs() throws IOException
    {
    	// Unlike the other methods, this one uses the logger without a null check.
    	boolean vIsLogEn = logger.isEnabled();
    	logger.setEnabled(false);
    	
    	try
    	{
			if(mirrorFile!=null)
			{
				// The whole chain of missing parents is created.
				if(!mirrorFile.mkdirs())
				{
					// Создаем AccessibleFile для каталога-предка
					
					AccessibleFile vParent = null;
					
					try
					{
						// The parent is built from the original path, so it may get its own shadow
						// path.
						vParent = new AccessibleFile(logger, file.getParent());
					}
					catch(Exception e)
					{
						vParent=null;
					}
					
					// If the parent cannot be built, no second attempt is made; the check below
					// then raises the error.
					if(vParent!=null)
					{
						// Установим на него полномочия и...
						String vOldRight = vParent.setAccess("777");
						
						// Пробуем создать директорию
						mirrorFile.mkdir();
						
						// ...восстанавливаем прежние права
						if(vOldRight!=null)
							vParent.setAccess(vOldRight);
					}
				}
			}
			else
			{
				file.mkdirs();
			}
			
			// A directory that is still missing is an error
			if(!getActiveFile().isDirectory())
				throw new IOException("Каталог не создан: "+getPath(false));
				
    	}
		catch(OutOfMemoryError e)
		{
			throw e;
		}
		catch(Exception e)
		{
			String msg = "Ошибка создания каталога: " + e;
			throw new IOException(msg);
		}
    	finally
    	{
			logger.setEnabled(vIsLogEn);
    	}
    }
    
    
    /**
     * Проверяет возможность записи в каталог: создает в нем тестовый файл,
     * убеждается, что он существует, и удаляет его.
     * 
     * @throws ArchiveException если записать в каталог не удалось
     */
    public final void test_directory_writable() throws AppException, ArchiveException
    {
    	if(this.logger==null)
    		throw new AppRuntimeException(this.logger,"Невозможно использовать объект ЛОГИРОВАНИЕ в функции test_directory_writable()");
    	
    	boolean vIsLogEn = logger.isEnabled();
    	logger.setEnabled(false);
    	
    	logger.logTagged("test_directory_writable()", "Запущена функция test_directory_writable()");
    	
    	AccessibleFile vTestFile = null;
    	
    	try
    	{
    		// A missing path is not rejected here. The test file creation below is what fails for
    		// it.
    		if(!isDirectory())
    		{
    			if(file.isFile())
    				throw new ArchiveException("Не директория");
    		}
    		
    		// The test file is placed in the active path, so the check covers the shadow path when
    		// there is one.
    		vTestFile = new AccessibleFile(logger,getPath(false)+"/SampleTestFile");
    		vTestFile.createNewFile();
    		
    		if(!vTestFile.exists())
    			throw new ArchiveException("Не удалось создать тестовый файл в директории: "+getPath(false));
    	}
	    catch(OutOfMemoryError e)
	    {
	    	if(logger!=null)
	    		logger.handleOutOfMemory(e);
	    	throw new OutOfMemoryError("Нехватка памяти при проверке возможности записать в директорию: \n"+e);
	    }			
    	catch(Throwable e)
    	{
    		throw new ArchiveException("Ошибка проверки возможности записать в директорию: \n"+e);
    	}
    	finally
    	{
    		// The test file is deleted even when the check failed, so a partly created file is not
    		// left behind.
    		if(vTestFile!=null)
    		{
    			// Удаляем тестовый файл
    			try
    			{
    				if(vTestFile.exists())
    					vTestFile.delete();
    			}
    			catch(Exception e)
    			{
    				if(logger!=null)
    					logger.logError(this,e.toString());
    			}
    		}
    		
    		logger.setEnabled(vIsLogEn);
    	}
    }
    
    /**
     * Пытается выдать файлу или каталогу права на чтение и запись: через
     * ROOT (права 777) или обычными средствами.
     * 
     * @param p_root_mode true если у нас ROOT, иное false
     * @return true, если права установлены или путь является корнем,
     *         иначе false
     */
    public final boolean makeWritable(boolean p_root_mode)
    {
    	boolean vIsLogEn=false;
    	if(logger!=null)
    	{
			vIsLogEn = logger.isEnabled();
			logger.setEnabled(false);
			logger.logDebug(this,"Запущена функция make_writable для файла "+getPath(true));
    	}
    	
    	try
		{
	        // The root "/" is never changed, and it counts as success.
	        if(!getActiveFile().getAbsolutePath().equals("/"))
	        {	
		        boolean vHasWritePermission = false;
		        
		        String msg =
		        	"Попытка установить для "+(isDirectory()?"директории":"файла")+" "+getPath(true)+" доступ на запись...";
		        
		        if(logger!=null)
	        		logger.logDebug(this,msg);
		        
				if(p_root_mode)
				{
					if(logger!=null)
	                	logger.logDebug(this,"Пытаемся установить права через ROOT");
					
		            try
		            {
			            // Any failure to set 777 becomes RootAccessException. The outer catch then
			            // logs it and the method returns false.
			            this.setAccess("777");
		            }
		            catch(Exception e)
		            {
		            	throw new RootAccessException("Ошибка установки прав файла на запись: "+e);
		            }
		            
		            // Права установлены, только если токен стал 777 и запись
		            // действительно возможна
		            String vOldAccessRights = this.getFileAccessToken();
					// 777 alone is not enough. A real test of reading and writing must pass as
					// well.
					if(vOldAccessRights.equals("777"))
					{
						// For a directory this creates and deletes SampleTestFile. Since
						// makeWritable is also called from createNewFile, calls can nest.
						if(this.canReadWrite())
							vHasWritePermission=true;
						else
							vHasWritePermission=false;
					}
					else
					{
			            vHasWritePermission = false; 
					}
				}
				else
				{	
					if(logger!=null)
	                    logger.logDebug(this,"Пытаемся установить права без ROOT");
					
					// The second argument false gives the right to all users, not just the owner.
					// Only the result of setWritable is returned.
					getActiveFile().setReadable(true,false);			// Читабельный
					vHasWritePermission = getActiveFile().setWritable(true,false);	// Права на запись
				}
				
				logger.logDebug(this, (vHasWritePermission?"Успешно установлены права RW.":"Не успех установки прав RW.")+" для каталога или файла "+getPath(true));
				
				return vHasWritePermission;
	        }
	        
	        // Корневой каталог не трогаем
	        return true;
		}
		catch(OutOfMemoryError e)
		{
			// The OutOfMemoryError is handled here and not rethrown, so the method returns false.
			logger.handleOutOfMemory(e);
		}		
		catch(Exception e)
		{
			String msg_ = "Ошибка функции установки разрешения на запись для файла: "+e;
			logger.logError(this,msg_);
		}
		finally
		{
			if(logger!=null)
	            logger.setEnabled(vIsLogEn);
		}
        
        return false;
    }
    
    /**
     * Удаляет файл или пустую папку: сначала по активному пути, при
     * неудаче - по исходному.
     *
     * @return true, если файла не было или он перестал обнаруживаться после
     * успешного удаления, иначе false
     */
    public final boolean delete()
    {
		boolean vIsLogEn=false;
		if(logger!=null)
		{
			vIsLogEn = logger.isEnabled();
			logger.setEnabled(false);
		
			logger.logDebug(this,"Запущена функция delete");
		}
		
		boolean result = false;
		try
		{
			// Deletion tries the shadow path first. A failure on it is turned into an exception so
			// the original path gets a second try.
			File vTempFile = getActiveFile(); 
			if(vTempFile.exists())
			{
				boolean retcode = false;
				try
				{
					// Первая попытка - через активный путь
					retcode = vTempFile.delete();
					
					if(!retcode)
						throw new AppException("неудача");
				}
				catch(Exception e)
				{
					// Вторая попытка - через исходный путь
					retcode = file.delete();
				}
				
				// Успех засчитывается, только если файл перестал обнаруживаться
				if(!exists())
					result=retcode;
			}
			else
			{
				// A file that does not exist counts as deleted.
				result=true;
			}
	    }
		catch(OutOfMemoryError e)
		{
			throw e;
		}
		catch(Exception e)
		{
			String msg = "Ошибка удаления файла: \n" + e;
			if(logger!=null) logger.logError(this,msg);
		}
		finally
		{
			if(logger!=null)
				logger.setEnabled(vIsLogEn);
		}
		
		return result;
    }

    /**
     * Проверяет существование директории или файла, при наличии ROOT -
     * также по токену доступа
     * 
     * @return boolean true если файл существует, иначе false
     */
    public final boolean exists()
    {
        boolean result = false;
        
        try
        {
        	if(getActiveFile().exists())
        		return true;
        	
            /*
             * Попытаемся определить, существует ли файл с помощью полномочий
             * ROOT.
             */
            if(logger.isRooted())
            {
                String vToken=null;

                try
                {
                    // getFileAccessToken returns whatever getAccessRights gives. Any non-null
                    // value counts as existing.
                    vToken = getFileAccessToken();
                }
                catch(Exception e)
                {
                    String msg = "Ошибка проверки существования файла: "+e;

                    logger.logError(this,msg);

                    // This exception is caught by the outer block, so the method never throws.
                    throw new AppException(msg);
                }

                // Токен получен - файл существует
                if(vToken!=null)
                {
                    return true;
                }

            }
        }
        catch(Exception e)
        {
        	// Любая ошибка означает, что файл не обнаружен
        }

        return result;
    }
    
    /**
     * Возвращает путь к файлу
     * 
     * @param original - если правда, то возвращает исходный путь, если false
     *        то путь от mirrorFile, если он есть.
     * @return абсолютный путь
     */
    public final String getPath(boolean original)
    {
    	// true always gives the original path, no matter whether a shadow path exists.
    	if(original)
    		return file.getAbsolutePath();
    	else
    	{
    		if(mirrorFile==null)
    			return file.getAbsolutePath();
    		else
    			return mirrorFile.getAbsolutePath();
    	}    		
    }
        
    /**
     * Возвращает объект для родительского каталога
     * 
     * @return родительский каталог или null, если его нет
     */
    public final AccessibleFile getParentFile() throws IOException
	{
		boolean vIsLogEn=false;
		if(logger!=null)
		{
			vIsLogEn = logger.isEnabled();
			logger.setEnabled(false);
		
			logger.logDebug(this,"Запущена функция getParentFile");
		}
		
		try
		{
			String vParentPath;
			// The parent comes from the original path, not the shadow one.
			vParentPath = file.getParent();
	    
			if (vParentPath == null)
				return null;
	    
			try
			{
				AccessibleFile vParentFile = new AccessibleFile(logger,vParentPath);	    	
				return vParentFile;
			}
			catch(OutOfMemoryError e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new AppException("Ошибка создания объекта РОДИТЕЛЬ: "+e);
			}
		}
		catch(OutOfMemoryError e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new IOException("Ошибка вычисления предка для текущего файла: "+e); 
		}
		finally
		{
			if(logger!=null)
				logger.setEnabled(vIsLogEn);
		}
	}
    
    /**
     * Возвращает размер исходного файла
     * 
     * @return {@code long} - размер файла
     */
    public final long length()
    {
    	// The size is read from the original path, even when a shadow path is in use.
    	return file.length();
    }
    
    /**
     * Изменяет привилегии на файл в соответствии с токеном доступа через ROOT
     * 
     * @param p_access_token - корректный токен доступа
     * @return токен, возвращенный при установке прав
     */
    public final String setAccess(String p_access_token) throws AppException
    {
	    boolean vIsLogEn=false;
	    if(logger!=null)
        {
            vIsLogEn = logger.isEnabled();
            logger.setEnabled(false);
        
            logger.logDebug(this,"Запущена функция set_access");
        }
	    
	    try
	    {
			// The null logger case is written as a ternary, so a missing logger means no ROOT.
			if(logger==null?true:!logger.checkRoot())
				throw new RootAccessException("Нет ROOT прав для изменения.");
	
			// A null token throws NullPointerException, which is wrapped in AppException below.
			if(p_access_token.equals(""))
				throw new IllegalArgumentException("Не передан токен прав доступа.");
				
			try
			{
			    String vAccessToken = FileUtils.setFileAccessRights(this.logger,this,p_access_token);
	        
			    // Проверяем, что права действительно установлены
			    if(!FileUtils.getAccessRights(this.logger,this).equals(p_access_token))
			    	throw new RootAccessException("Неудача установки прав.");
	                        
			    return vAccessToken;
	        }
	    	catch(OutOfMemoryError e)
	    	{			
	    		if(logger!=null)
	    			logger.handleOutOfMemory(e);
	    		throw e;
	        }
	    	catch(Exception e)
	    	{
	        	String msg = "Ошибка применения токена прав доступа к файлу: "+e;
	            throw new AppException(msg);
	        }
		}
		catch(OutOfMemoryError e)
		{
			throw e;
		}
	    catch(Exception e)
	    {
	    	String msg = "Сбой установки прав доступа к файлу "+getPath(true)+" по токену "+p_access_token+": "+e;
	    	throw new AppException(msg);
	    }
	    finally
        {
            if(logger!=null)
                logger.setEnabled(vIsLogEn);
        }
    }
    
    /**
	 * Проверяет возможность доступа к этому файлу
	 * 
	 * @return 2 - чтение и запись, 1 - только чтение, 4 - нет доступа на чтение
	 */
	public final int getAccessLevel() throws AppException
	{
		try
		{
			File vCheckedFile = getActiveFile();
			int retcode=0; 
		    
		    // If the file can be written but not read, retcode stays 0 and becomes 4 below.
		    if (vCheckedFile.canRead() && vCheckedFile.canWrite())
		    	// Файл доступен на запись и чтение
		        retcode=2;
		        
		    if (vCheckedFile.canRead() && !vCheckedFile.canWrite())
		    	// Файл доступен только на чтение
		    	retcode=1;
		    
		    if(retcode==0)
		    	// Файл недоступен для чтения, даже если доступен для записи
		    	retcode=4;
    	
    		return retcode;
		}		
		catch(OutOfMemoryError e)
		{		
            throw e;
		}
		catch(Exception e)
		{
			throw new AppException("Сбой операции проверки прав доступа к директории: "+e);
		}
	}
        
    /**
     * Возвращает теневой файл, если он найден, иначе исходный
     * 
     * @return File
     */
    public final File getActiveFile() {
    	
    	// Every operation that works on the active file goes through this choice. The shadow path
    	// always wins when it is set.
    	return mirrorFile!=null?mirrorFile:file;
    }
    
    /**
     * Определяет, является ли путь каталогом
     * 
     * @return {@code true}, если да, {@code false} иначе
     */
    public final boolean isDirectory() throws AppException
    {
    	boolean vIsLogEn=false;
		if(logger!=null)
		{
			vIsLogEn = logger.isEnabled();
			logger.setEnabled(false);
		
			logger.logDebug(this,"Запущена функция isDirectory");
		}
		
    	try
    	{
    		// The directory check uses the original path, not the active one.
    		return file.isDirectory();
    	}
	    catch(OutOfMemoryError e)
	    {
	    	if(logger!=null)
	    		logger.handleOutOfMemory(e);
	    	throw e;
	    }
    	catch(Exception e)
    	{
    		throw new AppException("Ошибка проверки файла на то, директория ли это: "+e);
    	}
    	finally
    	{
    		// The finally block uses the logger without a null check, so a null logger gives a
    		// NullPointerException here.
    		logger.setEnabled(vIsLogEn);
    	}
    }

	/**
	 * Возвращает исходный путь файла
	 */
	@Override
	public final String toString()
	{
		return this.getPath(true);
	}

}
